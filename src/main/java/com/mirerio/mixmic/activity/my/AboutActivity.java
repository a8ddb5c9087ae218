/*
 * Shows a static about screen. onCreate inflates the layout and runs init, which records this
 * activity in Constant.mContext, sets the back label's text, hides the search icon and makes the
 * back area the click target. The custom typeface is applied to the back label after that, and
 * onClick closes the screen when the back area is tapped.
 */
package com.mirerio.mixmic.activity.my;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dtr.zbar.build.R;
import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.util.AsyncImageLoader;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FontUtil;
import com.mirerio.mixmic.util.Util;

/**
 * 关于
 * */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private TextView txt_widget_btn_back;
	private LinearLayout layout_widget_back;
	private ImageView btn_widget_search;
	private LinearLayout layout_loading;

	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// init must run first: it is what assigns txt_widget_btn_back, which is still null before
		// the typeface call on the next line.
		init();
		FontUtil.SET_TYPEFACE(this, txt_widget_btn_back);
	}

	private void init() {
		// Stores this activity in the shared static context before any view work, so helpers that
		// read Constant.mContext see this screen.
		Constant.mContext = this;
		txt_widget_btn_back = (TextView) findViewById(com.mirerio.qixuntong2018.R.id.txt_widget_btn_back);
		txt_widget_btn_back.setText(com.mirerio.qixuntong2018.R.string.common_back_about);
		layout_widget_back = (LinearLayout) findViewById(com.mirerio.qixuntong2018.R.id.layout_widget_back);
		btn_widget_search = (ImageView) findViewById(com.mirerio.qixuntong2018.R.id.btn_widget_search);
		btn_widget_search.setVisibility(View.GONE);

		layout_widget_back.setOnClickListener(this);
		layout_loading = (LinearLayout) findViewById(com.mirerio.qixuntong2018.R.id.layout_loading);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// This id comes from the same R class that init used when it registered the listener, so
		// taps on the back area land here.
		case com.mirerio.qixuntong2018.R.id.layout_widget_back:
			Util.finishActivity(this);
			break;
		default:
			break;
		}
	}
}
