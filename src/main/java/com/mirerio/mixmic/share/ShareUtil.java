/*
 * Shows the ShareSDK one-key share dialog for a link. showShare fills a fresh OnekeyShare and
 * stores the content in a field, which the non-static inner callback reads when the user picks a
 * platform, so both must use the same ShareUtil instance.
 */
package com.mirerio.mixmic.share;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

public class ShareUtil {

	String shareTitle="";
	String shareContent = "";


	/** 弹出一键分享界面 */
	public void showShare(Context ctx, String url, String title, String content) {
		ShareSDK.initSDK(ctx);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		shareTitle = title;
		shareContent = content;
		oks.setTitle(title);
		oks.setTitleUrl(url);
		// 图片url 网络图片
		oks.setImageUrl("http://share.learning.example/study/m/icon.png");

		// 链接跳转 网页版url地址
		oks.setUrl(url);

		// 启动分享GUI
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		oks.show(ctx);
	}

	// 显示内容自定义回调
	public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {

		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			// Runs for each chosen platform; an empty content string falls back to a fixed default
			// text.
			paramsToShare.setText(shareContent.isEmpty() ? "分享" : shareContent);
		}

	}
}
