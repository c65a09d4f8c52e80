package net.mirivex.sassvault;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import net.mirivex.sassvault.stubs.InfinityCloudServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the InfinityCloud stand-in on this machine and points the app's stored server address at
 * it, as a user who changed the address in the settings would.
 */
public abstract class AppTestSupport {
    protected InfinityCloudServer server;

    @Before
    public void startServer() throws Exception {
        server = InfinityCloudServer.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_base_url", server.getBaseUrl()).commit();
        restartApp();
    }

    /** The app keeps one ServerInfo per process: a new process starts without it. */
    protected static void restartApp() throws Exception {
        Field instance = ServerInfo.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in through the app's own client and stores the sign-in as the settings screen does. */
    protected void storeSignIn(String userName, String password) throws Exception {
        ServerInfo.initialize(server.getBaseUrl(), new AuthInfo());
        TokenDescriptor tokens = new InfinityCloudClient().login(userName, password);
        AuthInfo authInfo = new AuthInfo(AuthInfo.CLOUD_TYPE_NO_CLOUD, userName, "");
        authInfo.setAccessToken(tokens.getAccessToken());
        authInfo.setRefreshToken(tokens.getRefreshToken());
        authInfo.setRts(tokens.getRts());
        authInfo.setRoles(tokens.getRoles());
        storeSignIn(authInfo);
    }

    protected static void storeSignIn(AuthInfo authInfo) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("auth_info", authInfo.toJson().toString()).commit();
        restartApp();
    }

    /** Runs the main looper until the condition holds, as the app's background tasks finish. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Builds and starts the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Activity from, Class<T> expected) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue(intent.getComponent().getClassName(), expected.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Hands the finished child's result back to the activity that started it for a result. */
    protected static void returnResult(Activity from, Activity child) {
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
