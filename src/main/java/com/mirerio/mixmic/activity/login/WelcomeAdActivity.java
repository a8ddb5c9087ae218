/*
 * Shows the welcome advert held in GlobalData.welcomeAd for AD_DELAY milliseconds, then opens
 * MainActivity_V2. The timer, the skip button and a tap on the picture all lead out, and the
 * opened flag lets only the first of them launch anything. A tap on a picture that has a link
 * opens the main screen with the advert page on top of it.
 */
package com.mirerio.mixmic.activity.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.main.MainActivity_V2;
import com.mirerio.mixmic.activity.main.WebviewActivity;
import com.mirerio.mixmic.util.AsyncImageLoader;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.qixuntong2018.R;

/**
 * 欢迎广告页：显示登录时取得的广告图片，2秒后（或点击跳过）进入主页面；没有广告时直接进入主页面。
 */
public class WelcomeAdActivity extends BaseActivity implements View.OnClickListener {

	private static final int AD_DELAY = 2000;

	private ImageView iv_welcome_ad;
	private TextView btn_welcome_ad_skip;
	private Handler handler = new Handler();
	private boolean opened = false;

	private Runnable runOpenMain = new Runnable() {
		@Override
		public void run() {
			openMain();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Constant.mContext = this;
		// With no advert picture the layout is never set, and the main screen opens at once.
		if (GlobalData.welcomeAd == null || GlobalData.welcomeAd.Picture == null
				|| GlobalData.welcomeAd.Picture.trim().equals("")) {
			openMain();
			return;
		}
		setContentView(R.layout.activity_welcome_ad);
		iv_welcome_ad = (ImageView) findViewById(R.id.iv_welcome_ad);
		btn_welcome_ad_skip = (TextView) findViewById(R.id.btn_welcome_ad_skip);
		FontUtil.SET_TYPEFACE(this, btn_welcome_ad_skip);
		iv_welcome_ad.setOnClickListener(this);
		btn_welcome_ad_skip.setOnClickListener(this);

		Bitmap cached = new AsyncImageLoader().loadDrawable(GlobalData.welcomeAd.Picture,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						// A picture that arrives after leaving has begun is not drawn.
						if (bitmap != null && !opened)
							iv_welcome_ad.setImageBitmap(bitmap);
					}
				});
		if (cached != null)
			iv_welcome_ad.setImageBitmap(cached);
		handler.postDelayed(runOpenMain, AD_DELAY);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the pending timer so it cannot open the main screen after this screen is gone.
		handler.removeCallbacks(runOpenMain);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_welcome_ad_skip:
			openMain();
			break;
		case R.id.iv_welcome_ad:
			// 有链接时进入主页面并打开广告链接
			String url = GlobalData.welcomeAd.Url;
			// Without a link, or once leaving has begun, a tap on the picture does nothing.
			if (url == null || url.trim().equals("") || opened)
				break;
			opened = true;
			handler.removeCallbacks(runOpenMain);
			Bundle b = new Bundle();
			b.putString("url", url);
			b.putString("title", "广告");
			// Both activities start as one stack, so backing out of the web page lands on the main
			// screen rather than on this advert.
			Intent[] intents = { new Intent(this, MainActivity_V2.class),
					new Intent(this, WebviewActivity.class).putExtras(b) };
			startActivities(intents);
			finish();
			break;
		default:
			break;
		}
	}

	private void openMain() {
		if (opened)
			return;
		opened = true;
		handler.removeCallbacks(runOpenMain);
		Util.startActivity(this, MainActivity_V2.class, true);
	}
}
