/*
 * Builds a three-tab screen in which each tab hosts its own activity: the contact and presentation
 * panel, the usage notice and the change list. Each tab gets a custom indicator view with an icon
 * and a label. Once all tabs exist, a loop recolours every label and picks each tab's background
 * from the theme preference. The first tab is selected when the screen opens.
 */
package com.cyvivik.about;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dalririo.R;
import com.dalririo.utils.Utils;

// Activité "à propos" à onglets (onglet contact par défaut)
public class about extends TabActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutmain);
		//==================== TABHOST & TABSPEC ====================
		res = getResources();
		// getTabHost looks for the TabHost inside the aboutmain layout, so that layout has to
		// contain one with the framework's expected ids.
		TabHost tabHost = getTabHost();
		TabWidget tabWidget = tabHost.getTabWidget();
		Intent myIntent;
		TabHost.TabSpec tabSpec;
		//==================== TAB1 ==================================
		myIntent = new Intent().setClass(this, aboutpannel.class);
		// The localized title is used both as the tab's tag and as the text of its indicator.
		tabSpec = tabHost.newTabSpec(res.getString(R.string.about_tab1title))
				.setIndicator(new MyTabIndicator(this,res.getString(R.string.about_tab1title),R.drawable.ic_tab_contact)).setContent(myIntent);
		tabHost.addTab(tabSpec);
		//==================== TAB2 ==================================
		myIntent = new Intent().setClass(this, noticepannel.class);
		// The second tab shows the notice panel but takes its tag and label from about_tab3title,
		// while the third tab uses about_tab2title.
		tabSpec = tabHost.newTabSpec(res.getString(R.string.about_tab3title))
				.setIndicator(new MyTabIndicator(this,res.getString(R.string.about_tab3title),R.drawable.ic_tab_help)).setContent(myIntent);
		tabHost.addTab(tabSpec);
		//==================== TAB3 ==================================
		myIntent = new Intent().setClass(this, changelogpannel.class);
		tabSpec = tabHost.newTabSpec(res.getString(R.string.about_tab2title))
				.setIndicator(new MyTabIndicator(this,res.getString(R.string.about_tab2title),R.drawable.ic_tab_changes)).setContent(myIntent);
		tabHost.addTab(tabSpec);
		//==================== APPLY =================================
		
		tabHost.setCurrentTab(0);
		
		// This loop runs after every addTab call, so all indicators already exist. Each child is a
		// MyTabIndicator, and its inflated layout is what supplies the tab_label view found here.
		for(int i = 0; i < tabWidget.getChildCount(); i++) {
			TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(R.id.tab_label); 
			tv.setTextColor(this.getResources().getColorStateList(R.color.text_tab_indicator));
			// Any theme value containing "Blue" selects the blue tab background, and every other
			// value falls back to the default one.
			if(Utils.getThemePreference(this).contains("Blue")){
				tabWidget.getChildAt(i).setBackgroundResource(R.drawable.ic_main_tab_blue);
			}else{
				tabWidget.getChildAt(i).setBackgroundResource(R.drawable.ic_main_tab);
			}
		}
	
	}

	private Resources res;
	public static class MyTabIndicator extends LinearLayout{

		/**
		 * tab_indicator is inflated with this LinearLayout as its root, so the returned view is
		 * the layout itself and both lookups search its new children.
		 */
		public MyTabIndicator(Context context, String title, int img_res) {
			super(context);
			View tab_indicator = LayoutInflater.from(context).inflate(R.layout.tab_indicator, this);
			TextView tv = (TextView) tab_indicator.findViewById(R.id.tab_label);
			ImageView imageView = (ImageView) tab_indicator.findViewById(R.id.imgTab);
			tv.setText(title);
			imageView.setImageResource(img_res);				
		}
		
	}
}
