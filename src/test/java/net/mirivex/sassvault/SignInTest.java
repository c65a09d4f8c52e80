package net.mirivex.sassvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.microsoft.identity.client.PublicClientApplication;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.mirivex.sassvault.stubs.InfinityCloudServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 to 5: signing in from the start screen with a password, Azure AD and Google; signing out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestSupport {

    /**
     * The start screen whose results assertLandedOnPrintJobs checks; set afresh for each test and,
     * in the sign-out test, for each pass of the loop.
     */
    private LaunchActivity mLaunch;
    /**
     * The settings screen that started the provider; finishSignIn returns the provider's result
     * here, so it must be the screen that was clicked.
     */
    private SettingsActivity mSettings;

    private void openSignIn() throws Exception {
        // Settings is opened only because nothing is stored as signed in here;
        // startWithoutSignInOpensSignInUntilAuthorized checks that routing.
        mLaunch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        mSettings = startNext(mLaunch, SettingsActivity.class);
    }

    /** Runs the provider screen the sign-in fragment started and hands its result back. */
    private <T extends Activity> T finishSignIn(T provider) throws Exception {
        // The provider answers through callbacks posted to the main thread, so its result code is
        // read only after it has finished.
        waitUntil(provider::isFinishing);
        // Without this, settings never sees the outcome and neither stores the sign-in nor closes.
        returnResult(mSettings, provider);
        return provider;
    }

    private static AuthInfo storedSignIn() throws Exception {
        // The empty default is not valid JSON, so the JSONObject constructor throws when nothing
        // was stored, and the test fails instead of reading a signed-out state.
        String json = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("auth_info", "");
        return new AuthInfo(new JSONObject(json));
    }

    /** Settings closed by itself, and the start screen went on to the print jobs. */
    private void assertLandedOnPrintJobs() {
        assertTrue(mSettings.isFinishing());
        // The settings result reaches the start screen only through this call; the start screen
        // then opens the print jobs.
        returnResult(mLaunch, mSettings);
        assertEquals(PrintJobsActivity.class.getName(),
                shadowOf(mLaunch).getNextStartedActivity().getComponent().getClassName());
    }

    private void typeCredentials(String userName, String password) {
        ((TextView) mSettings.findViewById(R.id.tietUserName)).setText(userName);
        ((TextView) mSettings.findViewById(R.id.tietPassword)).setText(password);
    }

    @Test
    public void passwordSignInIsStoredAndFoundAtTheNextStart() throws Exception {
        openSignIn();
        typeCredentials("user@mirivex.net", "User-2026");
        // The button is enabled only for an email-shaped user name and a non-empty password, as
        // userNameMustBeAnEmailAddressAndPasswordNonEmpty checks.
        assertTrue(mSettings.findViewById(R.id.btSignIn).isEnabled());
        mSettings.findViewById(R.id.btSignIn).performClick();
        // The password check runs in IdentitySignInActivity against the test server, not inside
        // settings.
        finishSignIn(startNext(mSettings, IdentitySignInActivity.class));

        assertLandedOnPrintJobs();
        assertTrue(storedSignIn().isAuthorized());
        // Shows that the sign-in went to the test server whose address the app had loaded.
        assertEquals(server.getBaseUrl(), ServerInfo.instance().getServerBaseUrl());

        // A new start of the app reads the stored sign-in and goes straight to the print jobs.
        restartApp();
        // After the restart, only the stored preferences remain, so this start screen finds the
        // sign-in there, opens print jobs and finishes itself.
        LaunchActivity next = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(PrintJobsActivity.class.getName(),
                shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        openSignIn();
        typeCredentials("user@mirivex.net", "wrong");
        mSettings.findViewById(R.id.btSignIn).performClick();
        IdentitySignInActivity identity = finishSignIn(startNext(mSettings, IdentitySignInActivity.class));

        // A refused password cancels the provider, so settings stays open and nothing becomes
        // authorized.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(identity).getResultCode());
        assertEquals(mSettings.getString(R.string.error_authorize), lastToast());
        assertFalse(mSettings.isFinishing());
        assertFalse(ServerInfo.instance().getAuthInfo().isAuthorized());
    }

    @Test
    public void userNameMustBeAnEmailAddressAndPasswordNonEmpty() throws Exception {
        openSignIn();
        typeCredentials("user", "User-2026");
        // "user" has no @, so the field shows an error and the button stays disabled.
        assertNotNull(((com.google.android.material.textfield.TextInputLayout)
                mSettings.findViewById(R.id.tilUserName)).getError());
        assertFalse(mSettings.findViewById(R.id.btSignIn).isEnabled());

        // A valid address alone is not enough; an empty password also keeps the button disabled.
        typeCredentials("user@mirivex.net", "");
        assertFalse(mSettings.findViewById(R.id.btSignIn).isEnabled());
    }

    @Test
    public void azureAdSignInAndCancel() throws Exception {
        openSignIn();
        // Cancelling the provider's page leaves the user signed out.
        PublicClientApplication.setInteractiveAccount(null, null);
        mSettings.findViewById(R.id.btnAzureAd).performClick();
        AzureAdSignInActivity cancelled = finishSignIn(startNext(mSettings, AzureAdSignInActivity.class));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertFalse(mSettings.isFinishing());

        String user = "aduser@mirivex.onmicrosoft.com";
        PublicClientApplication.setInteractiveAccount(user, InfinityCloudServer.identityToken(1, user));
        mSettings.findViewById(R.id.btnAzureAd).performClick();
        finishSignIn(startNext(mSettings, AzureAdSignInActivity.class));

        assertLandedOnPrintJobs();
        AuthInfo stored = storedSignIn();
        assertEquals(AuthInfo.CLOUD_TYPE_AZURE_AD, stored.getCloudType());
        assertEquals(user, stored.getUserName());
        assertTrue(stored.isAuthorized());
    }

    @Test
    public void googleSignIn() throws Exception {
        openSignIn();
        mSettings.findViewById(R.id.btnGsuite).performClick();
        GoogleSignInActivity google = startNext(mSettings, GoogleSignInActivity.class);

        // Play services' account picker: the user picks the seeded Google account.
        Intent picker = shadowOf(google).getNextStartedActivityForResult().intent;
        // The picker never runs; its result comes back directly with an account and a success
        // status.
        shadowOf(google).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", googleAccount("guser@mirivex-gsuite.net"))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        finishSignIn(google);

        assertLandedOnPrintJobs();
        AuthInfo stored = storedSignIn();
        assertEquals(AuthInfo.CLOUD_TYPE_GSUITE, stored.getCloudType());
        assertEquals("guser@mirivex-gsuite.net", stored.getUserName());
        assertTrue(stored.isAuthorized());
    }

    /** The account Play services hands back; its only public factory reads this JSON. */
    private static GoogleSignInAccount googleAccount(String email) throws Exception {
        // expirationTime is in seconds, one hour ahead: for example, a clock of 1,700,000,000,000
        // ms gives 1,700,003,600.
        JSONObject json = new JSONObject()
                .put("id", "1").put("tokenId", InfinityCloudServer.identityToken(2, email)).put("email", email)
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", "o1").put("grantedScopes", new org.json.JSONArray().put("email"));
        // Takes the first public static method that maps a single String to an account, which is
        // the JSON factory; if none matches, the AssertionError below ends the test.
        for (Method m : GoogleSignInAccount.class.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == GoogleSignInAccount.class
                    && m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == String.class) {
                return (GoogleSignInAccount) m.invoke(null, json.toString());
            }
        }
        throw new AssertionError("no factory");
    }

    @Test
    public void signOutOfEachKindClearsTheStoredSignIn() throws Exception {
        // Indexed by cloudType % 3, so this order assumes the no-cloud, Azure AD and Google
        // constants leave remainders 0, 1 and 2. The null entry means a password sign-out starts
        // no provider.
        Class<?>[] providers = {null, AzureAdSignInActivity.class, GoogleSignInActivity.class};
        for (int cloudType : new int[]{AuthInfo.CLOUD_TYPE_NO_CLOUD, AuthInfo.CLOUD_TYPE_AZURE_AD, AuthInfo.CLOUD_TYPE_GSUITE}) {
            AuthInfo signedIn = new AuthInfo(cloudType, "someone@mirivex.net", "id-token");
            // All three tokens are filled so the stored sign-in counts as authenticated before the
            // sign-out.
            signedIn.setAccessToken("a");
            signedIn.setRefreshToken("r");
            signedIn.setRts("s");
            storeSignIn(signedIn);
            // Building the start screen loads the stored sign-in, which settings then shows.
            mLaunch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            mSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals("someone@mirivex.net", ((TextView) mSettings.findViewById(R.id.tvUserName)).getText().toString());

            mSettings.findViewById(R.id.btnSignOut).performClick();
            Class<?> provider = providers[cloudType % 3];
            if (provider != null) {
                // Peeking leaves the intent in place, so startNext can still take it below; a
                // SigningIn extra of false marks a sign-out run of the provider.
                Intent intent = shadowOf(mSettings).peekNextStartedActivity();
                assertFalse(intent.getBooleanExtra("SigningIn", true));
                finishSignIn((Activity) startNext(mSettings, (Class<Activity>) provider));
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();

            assertFalse(storedSignIn().isAuthenticated());
            assertNotNull(mSettings.findViewById(R.id.btSignIn));
        }
    }
}
