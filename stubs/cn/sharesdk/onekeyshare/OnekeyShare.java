// Stand-in for ShareSDK's OnekeyShare: show() hands title, text and link to Android's own share chooser.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.Platform;

public class OnekeyShare {

	private boolean disableSSO = false;
	private String title;
	private String titleUrl;
	private String imageUrl;
	private String url;
	private ShareContentCustomizeCallback customizeCallback;

	public void disableSSOWhenAuthorize() {
		// Only sets a flag that nothing here reads; in ShareSDK's OnekeyShare it makes
		// authorization skip the installed client's SSO login.
		disableSSO = true;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
	}

	public void show(Context context) {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		sp.setUrl(url != null ? url : titleUrl);
		sp.setImageUrl(imageUrl);
		// No share platform is picked here; the system chooser picks the target app afterwards.
		if (customizeCallback != null)
			customizeCallback.onShare(null, sp);

		String text = sp.getText() == null ? "" : sp.getText();
		if (sp.getUrl() != null && !sp.getUrl().isEmpty())
			text = text.isEmpty() ? sp.getUrl() : text + "\n" + sp.getUrl();

		// Only text goes into the intent, so the image URL is dropped, whereas ShareSDK's
		// OnekeyShare shares the image too.
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		if (sp.getTitle() != null)
			send.putExtra(Intent.EXTRA_SUBJECT, sp.getTitle());
		send.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser = Intent.createChooser(send, "分享到");
		if (!(context instanceof Activity))
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
