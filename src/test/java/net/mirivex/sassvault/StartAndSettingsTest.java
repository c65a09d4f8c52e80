/*
 * Checks how the start screen routes and how settings edits the server address. Most tests build
 * LaunchActivity first, which loads the stored address and sign-in into the ServerInfo singleton
 * that settings reads. storedServerUrl reads the preference directly, so the tests can compare
 * what was saved with what ServerInfo holds.
 */
package net.mirivex.sassvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1, the start, and job 6, the server address, production switch and version. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSettingsTest extends AppTestSupport {

    private static String storedServerUrl() {
        // Gives an empty string when nothing was saved, so a missing save shows up as a mismatch.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("server_base_url", "");
    }

    @Test
    public void startWithoutSignInOpensSignInUntilAuthorized() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        SettingsActivity settings = startNext(launch, SettingsActivity.class);
        // The start screen sets this extra, which makes settings close itself once someone is
        // authorized.
        assertTrue(settings.getIntent().getBooleanExtra(SettingsActivity.EXTRA_AUTO_CLOSE, false));
        assertNotNull(settings.findViewById(R.id.btSignIn));

        // Back is refused while nobody is signed in; coming back unauthorized reopens the sign-in.
        settings.onBackPressed();
        // Back is ignored while nobody is signed in.
        assertFalse(settings.isFinishing());
        // A cancelled result tells the start screen that nobody is authorized, so it opens
        // settings again.
        shadowOf(launch).receiveResult(settings.getIntent(), SettingsActivity.RESULT_CANCELED, null);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startSignedInOpensPrintJobs() throws Exception {
        storeSignIn("user@mirivex.net", "User-2026");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(PrintJobsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void serverAddressProductionSwitchAndVersion() throws Exception {
        // Built first so ServerInfo holds the stored address before settings reads it.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.tvVersion)).getText().toString());

        // The address is hidden until the logo is long-pressed.
        View container = settings.findViewById(R.id.llServerUrlContainer);
        assertEquals(View.INVISIBLE, container.getVisibility());
        settings.findViewById(R.id.ivSettingsLogo).performLongClick();
        assertEquals(View.VISIBLE, container.getVisibility());

        TextView url = settings.findViewById(R.id.tietServerUrl);
        TextInputLayout urlLayout = settings.findViewById(R.id.tilServerUrl);
        View save = settings.findViewById(R.id.btnSave);
        url.setText("http://127.0.0.1:8080");
        assertNull(urlLayout.getError());
        assertTrue(save.isEnabled());
        url.setText("not a server");
        // Text that does not parse as a server address sets the field error and disables saving.
        assertNotNull(urlLayout.getError());
        assertFalse(save.isEnabled());
        url.setText("http://127.0.0.1:8080");
        save.performClick();
        assertEquals("http://127.0.0.1:8080", storedServerUrl());
        // Saving updates both the preference and ServerInfo, so later requests use the new address
        // without a restart.
        assertEquals("http://127.0.0.1:8080", ServerInfo.instance().getServerBaseUrl());
        // Save turns off again after the address is saved unchanged.
        assertFalse(save.isEnabled());

        Switch production = settings.findViewById(R.id.swProduction);
        assertFalse(production.isChecked());
        production.setChecked(true);
        // Switching production on replaces the typed address with the production one and locks the
        // field.
        assertEquals(settings.getString(R.string.prefs_server_base_url), storedServerUrl());
        assertEquals(settings.getString(R.string.prefs_server_base_url), ServerInfo.instance().getServerBaseUrl());
        assertFalse(url.isEnabled());
        production.setChecked(false);
        // Switching production off gives the stage address, not the address typed earlier.
        assertEquals(settings.getString(R.string.prefs_server_base_url_stage), storedServerUrl());
        assertTrue(url.isEnabled());
    }

    @Test
    public void changingTheServerSignsOut() throws Exception {
        storeSignIn("user@mirivex.net", "User-2026");
        Robolectric.buildActivity(LaunchActivity.class).setup();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(settings.findViewById(R.id.btnSignOut));

        ((TextView) settings.findViewById(R.id.tietServerUrl)).setText("http://127.0.0.1:8081");
        settings.findViewById(R.id.btnSave).performClick();
        // The sign-out that follows a server change is posted to the main thread, so the looper is
        // run before checking.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(ServerInfo.instance().getAuthInfo().isAuthenticated());
        assertNotNull(settings.findViewById(R.id.btSignIn));
    }
}
