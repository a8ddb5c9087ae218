// Stand-in for the X5 sample's WebViewJavaScriptFunction (objects handed to the page's script).
package com.tencent.webview.core;

public interface WebViewJavaScriptFunction {
	void onJsFunctionCalled(String tag);
}
