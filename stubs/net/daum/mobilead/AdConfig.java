// Stand-in for the Ad@m SDK's configuration: no ad server is here, so the id goes nowhere.
package net.daum.mobilead;

public class AdConfig {

	public static void setClientId(String clientId) {
	}
}
