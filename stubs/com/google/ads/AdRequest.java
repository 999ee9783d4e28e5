// Stand-in for the AdMob SDK's ad request: the stand-in banner loads nothing.
package com.google.ads;

public class AdRequest {
}
