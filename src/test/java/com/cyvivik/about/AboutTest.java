/*
 * Drives the About screen under Robolectric: the stub backend is started and reset, Home is
 * started, its about menu item is clicked and the screen it starts is followed. The three tabs are
 * then opened in turn, and each tab's label, texts and links are checked. Every link must open a
 * chooser titled "Open with" that wraps the expected intent, and chosen unwraps it so the asserts
 * check that intent.
 */
package com.cyvivik.about;

import static com.dalririo.ui.activity.StatsActivityTest.openTab;
import static com.dalririo.ui.activity.StatsActivityTest.tabSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalririo.Host;
import com.dalririo.R;
import com.dalririo.stub.BackendServer;
import com.dalririo.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The About screen, opened from Home's menu, with its contact, notice and changelog tabs. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void tabsShowTheirTextsAndTheLinksOpenAChooser() {
		BackendServer.start().reset();
		HomeActivity home = Host.start(null);
		shadowOf(home).clickMenuItem(R.id.about);
		about screen = (about) Host.follow(home);

		// openTab selects tab 0 and returns its activity, whose decor view holds the panel's
		// views; the tab label is read right after each openTab call.
		View contact = openTab(screen, 0, aboutpannel.class).getWindow().getDecorView();
		assertEquals("About", text(tabSpec(screen).getIndicatorAsView(), R.id.tab_label));
		assertEquals("The application", text(contact, R.id.app_title));
		assertEquals("Browse positions, rate them and keep track of your own.", text(contact, R.id.app_text));
		assertEquals("contact@studio.example", text(contact, R.id.mail));
		assertEquals("http://www.studio.example/", chosen(contact, R.id.kreac_button).getDataString());
		assertEquals("market://search?q=ExampleStudio", chosen(contact, R.id.other_apps).getDataString());
		// Besides the shown address, the mail link must send to it as a mailto target with its own
		// subject.
		Intent mail = chosen(contact, R.id.mail);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("contact@studio.example", mail.getData().getSchemeSpecificPart());
		assertEquals("About the application", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		View notice = openTab(screen, 1, noticepannel.class).getWindow().getDecorView();
		assertEquals("Help", text(tabSpec(screen).getIndicatorAsView(), R.id.tab_label));
		assertEquals("How to use", text(notice, R.id.instructions_title));
		// Only the start of the instructions is fixed, so the rest of the text may change without
		// failing the test.
		assertTrue(text(notice, R.id.instructions_text).startsWith("Pick a category"));
		assertEquals("http://www.studio.example/", chosen(notice, R.id.kreac_button).getDataString());

		View changelog = openTab(screen, 2, changelogpannel.class).getWindow().getDecorView();
		assertEquals("Changes", text(tabSpec(screen).getIndicatorAsView(), R.id.tab_label));
		assertEquals("1.0: first release.", text(changelog, R.id.changelogcontent));
	}

	/** Taps the link and returns the intent offered in the chooser it opens. */
	private static Intent chosen(View panel, int id) {
		panel.findViewById(id).performClick();
		// getNextStartedActivity takes the intent off Robolectric's list, so each call sees the
		// intent started by its own click.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Open with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
