/*
 * Broadcasts install-referrer intents into the app and checks what its receiver writes to default
 * shared preferences. The send method delivers each referrer, runs the main looper, then returns
 * the preferences, which persist across sends within a test. The tests pin how utm fields map to
 * preference keys, and how malformed, appbrain, rejected and repeated referrers are handled.
 */
package net.valsarex.onlinegame.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import net.valsarex.onlinegame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* Sends INSTALL_REFERRER through the app, so that the manifest's receiver gets it */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private SharedPreferences send(String referrer) {
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
		if (referrer != null)
			intent.putExtra("referrer", referrer);
		app.sendBroadcast(intent);
		// Robolectric queues the broadcast, so the main looper is idled to run the receiver before
		// the preferences are read.
		shadowOf(Looper.getMainLooper()).idle();
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void storesUtmValues() {
		// Sent URL-encoded: %3D and %26 decode to = and &, so utm_campaign 5 lands in
		// referrer_channel and utm_source 12 lands in referrer_extra.
		SharedPreferences prefs = send("utm_source%3D12%26utm_campaign%3D5%26utm_content%3Dabc%26utm_term%3Dxyz");
		assertEquals("5", prefs.getString("referrer_channel", null));
		assertEquals("12", prefs.getString("referrer_extra", null));
		assertEquals("abc", prefs.getString("referrer_params", null));
		assertEquals("xyz", prefs.getString("referrer_url", null));
	}

	@Test
	public void malformedEscapeKeepsReferrerAsSent() {
		// A trailing % is an invalid escape, and the test expects the raw value to be kept rather
		// than the send failing.
		SharedPreferences prefs = send("utm_campaign=5&utm_source=12&utm_content=100%");
		assertEquals("5", prefs.getString("referrer_channel", null));
		assertEquals("100%", prefs.getString("referrer_params", null));
	}

	@Test
	public void appbrainInstallStoresResourceValues() {
		SharedPreferences prefs = send("utm_campaign=appbrain&utm_source=7&utm_content=abc");
		assertEquals(app.getString(R.string.appbrain_channel), prefs.getString("referrer_channel", null));
		assertEquals("", prefs.getString("referrer_extra", null));
		assertEquals("", prefs.getString("referrer_params", null));
		assertEquals(app.getString(R.string.default_referrer_url), prefs.getString("referrer_url", null));
	}

	@Test
	public void rejectedReferrersStoreNothing() {
		send(null);
		send("utm_campaign=abc&utm_source=12");
		// Only the last send's preferences are checked, but all three sends write to the same
		// preferences, so none of the rejected referrers may store anything.
		assertTrue(send("utm_source=12&utm_term=xyz").getAll().isEmpty());
	}

	@Test
	public void storedChannelAndExtraAreKept() {
		send("utm_campaign=5&utm_source=12");
		SharedPreferences prefs = send("utm_campaign=6&utm_source=13&utm_term=xyz");
		assertEquals("5", prefs.getString("referrer_channel", null));
		assertEquals("12", prefs.getString("referrer_extra", null));
		// The second referrer's utm_term is not stored either, so referrer_url stays unset.
		assertEquals(null, prefs.getString("referrer_url", null));
	}
}
