/*
 * Builds QuanziActivity through create, start, resume and visible, then checks that the content
 * frame holds exactly one child, which shows a layout was set.
 */
package com.mirerio.mixmic.activity.main;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.mirerio.mixmic.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** QuanziActivity opens with its layout. */
public class QuanziActivityTest extends ServerTestBase {

	@Test
	public void opensWithItsLayout() {
		QuanziActivity a = Robolectric.buildActivity(QuanziActivity.class).setup().get();
		assertEquals(1, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount());
	}
}
