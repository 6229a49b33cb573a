package com.dalririo;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host as a device runs it: like Android, implicit service intents are refused only to apps
 * that target Lollipop or later, where Robolectric refuses them to every app.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
