/*
 * Shows the second about tab: the usage instructions under a coloured title, plus a clickable
 * label that opens a web address through a chooser. As in the other panels, the tracker calls in
 * onStart and onStop bracket the panel's visibility.
 */
package com.cyvivik.about;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalririo.DalririoApplication;
import com.dalririo.R;
import com.dalririo.utils.Utils;

// Contenu du second onglet (du centre) de l'activité "à propos":
// = liste des instructions (notice d'utilisation) de l'application.
public class noticepannel extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noticepannelview);
		// This line needs the hosting tab activity. getParent() returns null when this activity is
		// started directly, and the line would then throw.
		r = getParent().getResources();
		kreac_button = (TextView) findViewById(R.id.kreac_button);
		instructions_title = (TextView) findViewById(R.id.instructions_title);
		instructions_text = (TextView) findViewById(R.id.instructions_text);
		app_void = (TextView) findViewById(R.id.app_void);
		
		instructions_title.setText(r.getText(R.string.about_instructions_title));
		instructions_text.setText(r.getText(R.string.about_instructions_text));
		// app_void receives a single space, as it does in the first panel.
		app_void.setText(" ");
		instructions_title.setBackgroundColor(r.getColor(R.color.about_title_color));
		kreac_button.setClickable(true);
		Utils.applyBackgroundPref(this, findViewById(R.id.ScrollView01));
		//==============================Button===============================
		kreac_button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The intent is built outside the try block. Only ActivityNotFoundException is
				// caught, and it is handled by printing the stack trace.
				Intent about_intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.studio.example/"));
				about_intent.putExtra(Intent.EXTRA_TEXT, "ExampleStudio");
				try{
					// r.getText runs at click time, against the parent's resources that were
					// captured in onCreate.
					about_intent = Intent.createChooser(about_intent, r.getText(R.string.about_ctitle));
					startActivity(about_intent);
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
				}
			}
		});
	}
	private TextView kreac_button;
	private TextView instructions_title;
	private TextView instructions_text;
	private TextView app_void;
	/**
	 * Kept as a field because the click listener reads it after onCreate has returned.
	 */
	private Resources r;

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
