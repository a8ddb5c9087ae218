// Stand-in for the Whale SDK started by the application: it only keeps the context it is started with.
package cn.albatross.anchovy.whale;

import android.content.Context;

public class Whale {

	public static Context context;

	public static void start(Context ctx) {
		context = ctx;
	}
}
