/*
 * Builds a new, empty FrameLayout on the host activity each time onCreateView runs; the fragment
 * keeps no fields and reads no arguments or saved state.
 */
package com.mirerio.mixmic.activity.course;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 视频Fragment, placed by the course page's layout as a fragment tag. A fragment from a layout
 * must give a view, so it gives an empty frame.
 */
public class FragmentVideoView extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}
}
