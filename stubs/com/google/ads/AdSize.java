// Stand-in for the AdMob SDK's banner sizes: only the BANNER size the app uses.
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}
