/*
 * Drives the app's C2DM push handling. Broadcasts that C2DM would send are delivered to the app's
 * receiver, and each service the app starts is resolved from the manifest and has its intent
 * handled directly. setUp opens Home, answers the registration request it leaves, and so every
 * test begins registered with token-1. The tests check the server and preferences after
 * registering and unregistering, the notification a message gives and the screen it opens, and
 * that the settings switch turns both registration and notifications off and on.
 */
package com.dalririo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalririo.Host;
import com.dalririo.R;
import com.dalririo.stub.BackendServer;
import com.dalririo.ui.activity.HomeActivity;
import com.dalririo.ui.activity.ParameterActivity;
import com.dalririo.ui.activity.ParameterActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The test plays C2DM, sending its broadcasts to the app and running the services the app starts. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Preference key under which the registration token is kept; it reads null once unregistered.
	 */
	private static final String TOKEN_KEY = "com.dalririo.push.prefs.registrationId";
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private BackendServer server;
	private HomeActivity home;
	private Application app;
	private SharedPreferences prefs;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		server = BackendServer.start();
		server.reset();
		home = Host.start(null);
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The splash screen asked for a registration; C2DM answers it with a token.
		register();
	}

	@Test
	public void registrationReachesTheServerAndAMessageOpensHome() throws Exception {
		// Registering sent token-1 to the server, stored it in the preferences and switched
		// notifications on.
		assertEquals("1.0", server.getPushTokens().get("token-1"));
		assertEquals("token-1", prefs.getString(TOKEN_KEY, null));
		assertTrue(prefs.getBoolean("notifState", false));

		fromC2dm(new Intent(RECEIVE).putExtra("title", "Hello").putExtra("message", "A new position is out"));
		// A received message starts the notification service with no action, hence null.
		runNextService(null);
		Notification notification = notifications.getNotification(DalririoNotificationService.NOTIFICATION_ID);
		assertEquals("Hello", shadowOf(notification).getContentTitle());
		// Without a subtitle, the message is the notification's text.
		assertEquals("A new position is out", shadowOf(notification).getContentText());
		// Default lights, vibration and sound are all set, and the notification cancels itself
		// when tapped.
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND, notification.defaults);
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);

		// Sending the content intent opens Home, which shows the message in a dialog.
		notification.contentIntent.send();
		assertTrue(Host.open(shadowOf(app).getNextStartedActivity()) instanceof HomeActivity);
		assertEquals("A new position is out", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// An unregistered answer completes unregistration: the token is removed and the switch
		// reads off.
		fromC2dm(new Intent(REGISTRATION).putExtra("unregistered", "com.dalririo"));
		runNextService(C2DMRegistrationService.COMPLETE_UNREGISTER_ACTION);
		assertNull(prefs.getString(TOKEN_KEY, null));
		assertFalse(prefs.getBoolean("notifState", true));
	}

	@Test
	public void notificationSwitchUnregistersAndRegistersTheSameTokenAgain() {
		shadowOf(home).clickMenuItem(R.id.parameters);
		ParameterActivity settings = (ParameterActivity) Host.follow(home);
		ParameterActivityTest.click(settings, "notifState");
		// Turning the switch off unregisters at once, and the server drops the token.
		assertTrue(server.getPushTokens().isEmpty());
		assertFalse(prefs.getBoolean("notifState", true));

		fromC2dm(new Intent(RECEIVE).putExtra("title", "Hello").putExtra("message", "Hi"));
		runNextService(null);
		// With notifications off, a received message posts nothing.
		assertEquals(0, notifications.size());

		ParameterActivityTest.click(settings, "notifState");
		// Turning the switch back on repeats the whole registration, and C2DM gives back the same
		// token.
		register();
		assertEquals("1.0", server.getPushTokens().get("token-1"));
		assertTrue(prefs.getBoolean("notifState", false));
	}

	/** The app's REGISTER asks C2DM for a registration, and C2DM answers with token-1. */
	private void register() {
		// The app first starts its own service with REGISTER_ACTION, which in turn starts C2DM's
		// REGISTER service with the sender account.
		runNextService(C2DMRegistrationService.REGISTER_ACTION);
		Intent c2dmRegister = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", c2dmRegister.getAction());
		assertEquals("push.sender@example.com", c2dmRegister.getStringExtra("sender"));
		fromC2dm(new Intent(REGISTRATION).putExtra("registration_id", "token-1"));
		// The token answer starts the service again with COMPLETE_REGISTER_ACTION, which stores
		// the token and sends it to the server.
		runNextService(C2DMRegistrationService.COMPLETE_REGISTER_ACTION);
	}

	/** A broadcast from C2DM, delivered to the receiver the manifest registers for it. */
	private void fromC2dm(Intent intent) {
		// C2DM broadcasts carry the app's package as their category, and the receiver's filter is
		// matched with it.
		app.sendBroadcast(intent.addCategory("com.dalririo"));
		// Idling the main looper runs the receiver, which starts the service that the next step
		// picks up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the next service the app started, as the manifest resolves it. */
	private void runNextService(String action) {
		// Robolectric records started services without running them, so each one is created here
		// and onHandleIntent is called on this thread.
		Intent intent = shadowOf(app).getNextStartedService();
		// Checks the action first, so an unexpected service fails here rather than later.
		assertEquals(action, intent.getAction());
		String type = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
		if (type.equals(C2DMRegistrationService.class.getName())) {
			Robolectric.buildIntentService(C2DMRegistrationService.class, intent).create().get().onHandleIntent(intent);
		} else {
			// Anything other than the registration service must be the notification service.
			assertEquals(DalririoNotificationService.class.getName(), type);
			Robolectric.buildIntentService(DalririoNotificationService.class, intent).create().get().onHandleIntent(intent);
		}
	}
}
