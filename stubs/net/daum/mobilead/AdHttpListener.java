// Stand-in for the Ad@m SDK's download listener.
package net.daum.mobilead;

public interface AdHttpListener {
	void failedDownloadAd_AdListener(int errorno, String errMsg);

	void didDownloadAd_AdListener();
}
