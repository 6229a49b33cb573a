/*
 * Shows the third about tab by setting the change list text from about_CL_content and applying the
 * preferred background. Like the other panels, it reports start and stop to the application's
 * tracker.
 */
package com.cyvivik.about;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.dalririo.DalririoApplication;
import com.dalririo.R;
import com.dalririo.utils.Utils;

// Contenu du troisième onglet de l'activité "à propos":
// = liste des derniers changements de l'application.
public class changelogpannel extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changelogpannelview);
		// This panel reads its own resources rather than its parent's, so this lookup works even
		// without a hosting activity.
		Resources r = getResources();
		
		// ptitle is looked up but never given text here, so it shows whatever the layout defines.
		ptitle = (TextView) findViewById(R.id.changelogtitle);
		pcontent = (TextView) findViewById(R.id.changelogcontent);
		pcontent.setText(r.getString(R.string.about_CL_content));
		Utils.applyBackgroundPref(this, findViewById(R.id.ScrollView01));
	}

	TextView ptitle;
	TextView pcontent;	
	
	@Override
	protected void onStart() {
		super.onStart();
		((DalririoApplication) getApplication()).getMediaMetrieTracker().addActivityTrack();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		((DalririoApplication) getApplication()).getMediaMetrieTracker().deleteActivityTrack();
	}
}
