/*
 * Shows a single image full screen, chosen by a name passed in the intent, and closes on any tap.
 * The image URL comes from Constants.checker's current image list: the name, without its zoom
 * prefix, is looked up there to find a base URL. When the name is missing or the checker or its
 * list is null, onCreate only sets a flag and onStart calls finish. Start and stop register with
 * the tracker and synchronise position data; destroy stops the image loader.
 */
package com.dalririo.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalririo.DalririoApplication;
import com.dalririo.R;
import com.dalririo.business.Constants;
import com.dalririo.utils.UserPositionData;
import com.dalririo.utils.Utils;
import com.cyvivik.feedget.imageloader.KTDisplayImageOption;
import com.cyvivik.feedget.imageloader.KTImageLoader;

public class ZoomActivity extends Activity {

	private static final boolean DEBUG_MODE = false;
	private static final String TAG = "ZoomActivity";

	public final static String EXTRA_IMAGE_NAME = "IMAGE_NAME";

	private KTImageLoader imageLoader = KTImageLoader.getInstance();
	private String mImageName = null;
	/**
	 * Set in onCreate and read in onStart, which calls finish when it is true.
	 */
	private boolean mFinish = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImageName = getIntent().getStringExtra(EXTRA_IMAGE_NAME);

		// With no name, no content view is set and nothing else is prepared before onStart
		// finishes the activity.
		if (mImageName == null) {
			mFinish = true;
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.zoom);

			final RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
			final ImageView image = (ImageView) findViewById(R.id.imgPos);

			Utils.applyBackgroundPref(this, root);

			if (Constants.checker == null
					|| Constants.checker.currentImages == null) {
				mFinish = true;
			} else {
				// The lookup uses the name with "imgzoompos_" removed, while the file name below
				// keeps the full name: "imgzoompos_abc" is looked up as "abc" and loaded as
				// "<base>/imgzoompos_abc.png".
				final Integer index = Constants.checker
						.findImage(mImageName.replace("imgzoompos_", ""));

				// An index of -1 means the name was not found: no image is loaded, but the
				// tap-to-close listener below is still set.
				if (index != -1) {

					final String url = Constants.checker.currentImages
							.get(index).getUrl()
							+ "/"
							+ mImageName + ".png";
					final KTDisplayImageOption options = new KTDisplayImageOption.Builder()
							.showStubImage(R.drawable.dalririo_text)
							.cacheOnDisc().cacheInMemory().build();

					imageLoader.displayImage(url, image, options);
				}

				// Any tap on the root layout closes the screen.
				root.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						finish();
					}
				});
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// finish only schedules closing, so the tracker is still registered below and the matching
		// stop removes it.
		if (mFinish) {
			finish();
		}

		((DalririoApplication) getApplication()).getMediaMetrieTracker()
				.addActivityTrack();
	}

	@Override
	protected void onStop() {
		super.onStop();

		UserPositionData.synchronize(getApplicationContext());

		((DalririoApplication) getApplication()).getMediaMetrieTracker()
				.deleteActivityTrack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		imageLoader.stop();
		imageLoader.clearMemoryCache();

	}
}
