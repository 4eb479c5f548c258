/*
 * Drives ShimmyMobileActivity under Robolectric against the stub activation server, which setUp
 * starts once as a separate Java process and starts again whenever a test has stopped it. Each
 * test begins from a fresh launch with no saved token, submits the activation form through
 * activate, and checks toasts, the saved token, the fragments left and the WebView address read by
 * page. AsyncTask work runs inline on the test thread, so each request reaches the server before
 * activate idles the main looper to deliver its result. Messaging tests feed built RemoteMessages
 * to one ShimmyFirebaseMessagingService per test and read back what it posts.
 */
package com.alrino.shimmymobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class ShimmyMobileTest {

	/**
	 * Every expected page address is built from this, so the tests expect the app's dashboard_url
	 * resource to hold it.
	 */
	private static final String DASHBOARD = "http://localhost:8088/dashboard";

	private static final String JANE = "jane.doe@example.com";

	/**
	 * Static so one server process serves all tests; only setUp starts it, and only when none is
	 * running.
	 */
	private static Process server;

	private ShimmyMobileActivity activity;

	/**
	 * JUnit makes a new test instance for each test, so each test gets its own created service.
	 */
	private final ShimmyFirebaseMessagingService service = Robolectric.setupService(ShimmyFirebaseMessagingService.class);

	/** Starts the app from the manifest, as a launcher does, with the given saved token. */
	private ShimmyMobileActivity launch(String savedToken) {
		Context context = RuntimeEnvironment.getApplication();
		// commit() writes at once, so the activity sees the value in onCreate; a null value
		// removes the key, which is how setUp launches with no token.
		context.getSharedPreferences("extradata", 0).edit().putString("token", savedToken).commit();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Checks that the manifest's launcher entry is this activity, not merely that the activity
		// can be built.
		assertEquals(ShimmyMobileActivity.class.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so onCreate has already
		// chosen between the form and the dashboard.
		return Robolectric.buildActivity(ShimmyMobileActivity.class, intent).setup().get();
	}

	/** The dashboard page's address, as last loaded. */
	private String page() {
		// The WebView is the first child of the content view because onCreate sets it before any
		// fragment is added there; getUrl stays null until something is loaded.
		return ((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getUrl();
	}

	private List<Fragment> fragments() {
		return activity.getSupportFragmentManager().getFragments();
	}

	@Before
	public void setUp() throws Exception {
		if (server == null || !server.isAlive()) {
			// Also runs after failsWithoutServer has killed the process, so later tests get a live
			// server again.
			server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ActivationServer.java").start();
			// Blocks until the first byte of that line arrives, so no request is sent before the
			// port is open.
			server.getInputStream().read(); // it prints a line once it listens
		}
		// Runs background work on the calling thread, so the HTTP request finishes inside
		// performClick; the result is delivered on the main looper when activate idles it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = launch(null);
		// Set only after launch, which is early enough because it is needed only once the form is
		// submitted.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	/** Delivers a message as FCM does, with a notification body (unless null) and data pairs. */
	private Notification deliver(String body, String... data) {
		Bundle bundle = new Bundle();
		// Sets the notification marker only when there is a body, so a null body gives a data-only
		// message.
		bundle.putString("gcm.n.e", body == null ? null : "1");
		bundle.putString("gcm.n.body", body);
		for (int i = 0; i < data.length; i += 2) {
			bundle.putString(data[i], data[i + 1]);
		}
		NotificationManager manager = service.getSystemService(NotificationManager.class);
		// Clears earlier notifications, so getNotification(0) returns null when this message posts
		// nothing under id 0.
		manager.cancelAll();
		service.onMessageReceived(new RemoteMessage(bundle));
		return shadowOf(manager).getNotification(0);
	}

	private void activate(String name, String email) {
		((EditText) activity.findViewById(R.id.entryfullName)).setText(name);
		((EditText) activity.findViewById(R.id.entryEmailAddress)).setText(email);
		activity.findViewById(R.id.activation_button).performClick();
		// Runs what the click and the task posted, including the result handling and any fragment
		// transactions.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void startsWithActivationForm() {
		assertTrue(activity.findViewById(R.id.activation_button).isShown());
		// Null because nothing is loaded until a token exists or the user logs in.
		assertNull(page());
	}

	@Test
	public void startsWithDashboardForSavedToken() {
		activity = launch("saved-token");
		assertEquals(DASHBOARD + "?token=saved-token", page());
		assertTrue(fragments().isEmpty());
	}

	@Test
	public void activatesKnownResident() {
		activate("Jane Doe", JANE);
		assertEquals(activity.token, activity.getSharedPreferences("extradata", 0).getString("token", null));
		assertEquals(DASHBOARD + "?token=" + activity.token, page());
		assertTrue(fragments().isEmpty());
	}

	@Test
	public void activationOutlivesTurningTheScreen() {
		// Recreates the activity before the queued request runs, as a screen turn mid-request
		// would.
		ShadowPausedAsyncTask.overrideExecutor(task -> { activity.recreate(); task.run(); });
		activate("Jane Doe", JANE);
		assertTrue(activity.getSharedPreferences("extradata", 0).getString("token", "").equals(activity.token));
	}

	@Test
	public void manualLoginShowsDashboardWithoutToken() {
		activity.findViewById(R.id.manual_login_button).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.manualLogin && fragments().isEmpty());
		assertEquals(DASHBOARD, page());
	}

	@Test
	public void refusalsToastAndKeepNoToken() {
		// The empty name fails first, then the malformed email; after these the token must still
		// be null.
		activate("", JANE);
		assertEquals("Please enter all information", getTextOfLatestToast());
		activate("Jane Doe", "jane.doe");
		assertEquals("Please enter a valid email address", getTextOfLatestToast());
		assertNull(activity.token);
		// Any token already held makes the form refuse with a toast and keeps the old value.
		activity.token = "earlier";
		activate("Jane Doe", JANE);
		assertEquals("Already Activated", getTextOfLatestToast());
		assertEquals("earlier", activity.token);
	}

	@Test
	public void pendingShowsCodeUntilBack() {
		// The stub answers pending for an email missing from its residents file, which shows the
		// code fragment.
		activate("New Tenant", "new.tenant@example.com");
		assertTrue(fragments().get(0) instanceof ShimmyActivationCodeFragment);
		activity.getOnBackPressedDispatcher().onBackPressed();
		shadowOf(getMainLooper()).idle();
		assertTrue(fragments().get(0) instanceof ShimmyMobileActivationFragment);
	}

	@Test
	public void validationFailureAsksToContactA2Dominion() {
		// A listed email with a name that does not match its record gets validation_failure with a
		// token, so the dashboard still loads for it.
		activate("Someone Else", JANE);
		assertEquals(ContactA2DominionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(DASHBOARD + "?token=" + activity.token, page());
	}

	@Test
	public void failsWithoutServer() throws Exception {
		// Kills the server, so the request fails and doInBackground gives null.
		stopServer();
		activate("Jane Doe", JANE);
		assertEquals("Failed activation", getTextOfLatestToast());
	}

	@Test
	public void noticeNotificationOpensTheNotice() throws Exception {
		Notification notification = deliver("Boiler service on Monday", "notice_id", "42");
		assertEquals("Boiler service on Monday", shadowOf(notification).getContentText());
		assertEquals("ShimmyMobileService", notification.getChannelId());
		// In Robolectric the sent intent is recorded on the application, and the next statement
		// builds the activity from it.
		notification.contentIntent.send();
		// Only stores the saved token; the activity this builds is not kept.
		launch("saved-token");
		activity = Robolectric.buildActivity(ShimmyMobileActivity.class,
				shadowOf(service.getApplication()).getNextStartedActivity()).setup().get();
		assertEquals(DASHBOARD + "?token=saved-token&notice_id=42", page());
	}

	@Test
	public void refreshedTokenReachesTheDashboard() {
		activity = launch("saved-token");
		// The service broadcasts the new token, and idling delivers it to tokenReceiver, which
		// reloads with firebase_token after token.
		service.onNewToken("fcm-token");
		shadowOf(getMainLooper()).idle();
		assertEquals(DASHBOARD + "?token=saved-token&firebase_token=fcm-token", page());
	}

	@Test
	public void messageBranches() {
		// A body without notice_id gives a notification with no intent; without a body, nothing is
		// posted.
		assertNull(deliver("Welcome").contentIntent);
		assertNull(deliver("No notice", "topic", "news"));
		assertNull(deliver(null, "notice_id", "42"));
		// Posts notice 1 first, so the next check shows notice 2's intent keeps its own extra.
		deliver("First", "notice_id", "1");
		// each notice gets a PendingIntent of its own
		assertEquals("2", shadowOf(deliver("Second", "notice_id", "2").contentIntent).getSavedIntent().getStringExtra("notice_id"));
	}

}
