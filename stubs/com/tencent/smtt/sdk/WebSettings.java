// Stand-in for Tencent X5's WebSettings: wraps the settings of Android's own WebView.
package com.tencent.smtt.sdk;

public class WebSettings {

	private final android.webkit.WebSettings settings;
	private boolean appCacheEnabled = false;

	WebSettings(android.webkit.WebSettings settings) {
		this.settings = settings;
	}

	public void setJavaScriptEnabled(boolean flag) {
		settings.setJavaScriptEnabled(flag);
	}

	public void setDomStorageEnabled(boolean flag) {
		settings.setDomStorageEnabled(flag);
	}

	/** Android's WebView no longer has an application cache; the flag is only kept. */
	public void setAppCacheEnabled(boolean flag) {
		appCacheEnabled = flag;
	}
}
