package com.mirerio.mixmic.activity.main;

import android.os.Bundle;

import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.qixuntong2018.R;

/**
 * Only shows the activity_quanzi layout; no views or listeners are bound.
 */
public class QuanziActivity extends BaseActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quanzi);
    }

}
