package com.dalririo.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dalririo.Host;
import com.dalririo.R;
import com.dalririo.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The zoom screen, opened with the intent a tap on the details image sends. */
@RunWith(RobolectricTestRunner.class)
public class ZoomActivityTest {

	@Test
	public void showsTheBigImageAndClosesOnATap() {
		BackendServer.start().reset();
		Host.start(null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoomActivity.class)
				.putExtra(ZoomActivity.EXTRA_IMAGE_NAME, "imgzoompos_7");
		ZoomActivity zoom = (ZoomActivity) Host.open(intent);
		ImageView image = (ImageView) zoom.findViewById(R.id.imgPos);
		// The stand-in image host answers imgzoom images 128 px wide.
		Host.runUntil(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 128, 20000);
		assertFalse(zoom.isFinishing());
		zoom.findViewById(R.id.root).performClick();
		assertTrue(zoom.isFinishing());

		// Without an image name it finishes in onStart and, as on a device, is not resumed.
		Intent noName = new Intent(RuntimeEnvironment.getApplication(), ZoomActivity.class);
		assertTrue(Robolectric.buildActivity(ZoomActivity.class, noName).create().start().get().isFinishing());
	}
}
