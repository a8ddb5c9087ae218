// Stand-in for ShareSDK's ShareSDK entry class: there is no SDK to set up, it only keeps the context.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static Context context;

	public static void initSDK(Context ctx) {
		context = ctx;
	}
}
