/*
 * A Robolectric shadow, installed through @Config on the tab-host tests, that answers the SDK
 * sandbox check with a constant false. Every activity the local activity managers start therefore
 * takes the normal launch path.
 */
package com.mirerio.mixmic.activity.main;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * LocalActivityManager (the tab hosts) launches through ActivityThread, which on SDK 35 asks this class
 * with Robolectric's missing system context and unsupported package-manager call; no tab is a sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSandboxAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
