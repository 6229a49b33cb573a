/*
 * Fills the first about tab by reading texts and colours from the hosting activity's resources
 * into twelve labels. Six of those labels are made clickable and each is wired to an outside
 * action. Three open web addresses, two start a store search, and the mail label opens a composer
 * addressed to the displayed address. Every action goes through a chooser titled about_ctitle, and
 * a missing handler only prints a stack trace. onStart and onStop bracket the panel's visibility
 * with the tracker's add and delete calls.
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

// Contenu du premier onglet de l'activité "à propos":
// = présentation de l'application et de l'éditeur, liens et coordonnées.

public class aboutpannel extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutpannelview);
		// The resources come from getParent(), which is the hosting tab activity. If this activity
		// were started on its own without a parent, this line would throw a NullPointerException.
		r = getParent().getResources();
		kreac_button = (TextView) findViewById(R.id.kreac_button);
		app_title = (TextView) findViewById(R.id.app_title);
		mail = (TextView) findViewById(R.id.mail);
		app_text = (TextView) findViewById(R.id.app_text);
		app_void = (TextView) findViewById(R.id.app_void);
		editor_title = (TextView) findViewById(R.id.editor_title);
		editor_content = (TextView) findViewById(R.id.editor_content);
		rea_title = (TextView) findViewById(R.id.rea_title);
		rea_content = (TextView) findViewById(R.id.rea_content);
		other_apps = (TextView) findViewById(R.id.other_apps);
		sub_otherapps = (TextView) findViewById(R.id.sub_otherapp);
		sub_kreac_button = (TextView) findViewById(R.id.sub_kreac_button);
		app_title.setText(r.getText(R.string.about_app_title));
		app_text.setText(r.getText(R.string.about_app_text));
		mail.setText(r.getText(R.string.about_mail_addr));
		rea_title.setText(r.getText(R.string.about_rea_title));
		rea_content.setText(r.getText(R.string.about_rea_text));
		app_void.setText(" ");
		editor_title.setText(r.getText(R.string.about_editor_title));
		editor_content.setText(r.getText(R.string.about_editor_text));
		sub_otherapps.setText(r.getText(R.string.about_sub_otherapp));
		sub_kreac_button.setText(r.getText(R.string.about_sub_kreac_button));
		
		app_title.setBackgroundColor(r.getColor(R.color.about_title_color));
		rea_title.setBackgroundColor(r.getColor(R.color.about_title_color));
		editor_title.setBackgroundColor(r.getColor(R.color.about_title_color));
		
		// Each of these six views receives a click listener further down.
		kreac_button.setClickable(true);
		other_apps.setClickable(true);
		mail.setClickable(true);
		sub_otherapps.setClickable(true);
		sub_kreac_button.setClickable(true);
		editor_content.setClickable(true);
		
		// The scroll container is handed to Utils.applyBackgroundPref, the same call the other two
		// panels make.
		Utils.applyBackgroundPref(this, findViewById(R.id.ScrollView01));
		
		//==============================Button===============================
		
		editor_content.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try{
					// editor_url is read when the label is clicked, not when the panel is created.
					// If the resource is missing, Resources.NotFoundException is absorbed by the
					// second catch, so the click simply does nothing.
					Intent about_intent = new Intent("android.intent.action.VIEW", Uri.parse(r.getString(R.string.editor_url)));
					about_intent.putExtra(Intent.EXTRA_TEXT, "ExampleStudio");
					// Wrapping the intent in a chooser makes the system show the picker even when
					// a default handler exists, while the extra text stays on the inner intent.
					about_intent = Intent.createChooser(about_intent, r.getText(R.string.about_ctitle));
					startActivity(about_intent);
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
				}catch(Resources.NotFoundException e){}
			}
		});
		
		sub_otherapps.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try{
					// Starts a store search through the market: scheme, using the same query
					// string that is also sent as EXTRA_TEXT.
					Intent about_intent = new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=ExampleStudio"));
					about_intent.putExtra(Intent.EXTRA_TEXT, "ExampleStudio");
					about_intent = Intent.createChooser(about_intent, r.getText(R.string.about_ctitle));
					startActivity(about_intent);
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
				}catch(Resources.NotFoundException e){}
			}
		});
		
		// Performs the same action as sub_otherapps, so both labels lead to the same store search.
		other_apps.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try{
					Intent about_intent = new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=ExampleStudio"));
					about_intent.putExtra(Intent.EXTRA_TEXT, "ExampleStudio");
					about_intent = Intent.createChooser(about_intent, r.getText(R.string.about_ctitle));
					startActivity(about_intent);
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
				}catch(Resources.NotFoundException e){}
			}
		});
		
		sub_kreac_button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Unlike the three listeners above, this one builds its intent outside the try
				// block and catches only ActivityNotFoundException.
				Intent about_intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.studio.example/"));
				about_intent.putExtra(Intent.EXTRA_TEXT, "ExampleStudio");
				try{
					about_intent = Intent.createChooser(about_intent, r.getText(R.string.about_ctitle));
					startActivity(about_intent);
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
				}
			}
		});
		
		kreac_button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Opens the same address as sub_kreac_button, with the same exception handling.
				Intent about_intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.studio.example/"));
				about_intent.putExtra(Intent.EXTRA_TEXT, "ExampleStudio");
				try{
					about_intent = Intent.createChooser(about_intent, r.getText(R.string.about_ctitle));
					startActivity(about_intent);
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
				}
			}
		});
		
		mail.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Uri.fromParts builds a mailto: URI from the displayed address, so ACTION_SENDTO
				// targets apps that handle mailto:. The subject comes from about_mail_subject.
				Intent generic_intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", (String)r.getText(R.string.about_mail_addr), null));
				generic_intent.putExtra(Intent.EXTRA_SUBJECT, r.getText(R.string.about_mail_subject));
				try{
					generic_intent = Intent.createChooser(generic_intent, r.getText(R.string.about_ctitle));
					startActivity(generic_intent);
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
				}
			}
		});
	}
	
	
	private TextView kreac_button;
	private TextView app_title;
	private TextView mail;
	private TextView app_text;
	private TextView app_void;
	private TextView editor_title;
	private TextView editor_content;
	private TextView rea_title;
	private TextView rea_content;
	private TextView other_apps;
	private TextView sub_otherapps;
	private TextView sub_kreac_button;
	
	/**
	 * Holds the parent's resources, captured in onCreate and read again by each click listener
	 * when it fires.
	 */
	private Resources r;

	/**
	 * Each call here is matched by deleteActivityTrack in onStop.
	 */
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
