/*
 * Exercises InfinityCloudClient against the local server that AppTestSupport starts before each
 * test. Each test signs in through startSignedIn, then changes the server's behaviour: a short
 * token lifetime, unknown tokens, a second raw HttpServer with bad answers, or changes a
 * non-administrator may not make. It then checks the client's return value together with isFailed
 * and getLastErrorCode. The expiry test reads the same AuthInfo object the client updates, so a
 * changed access token there shows that the renewal reached the app's shared sign-in.
 */
package net.mirivex.sassvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 18: an expired access token is renewed once and the call repeated; failures reach the caller. */
@RunWith(RobolectricTestRunner.class)
public class InfinityCloudClientTest extends AppTestSupport {

    /**
     * storeSignIn clears ServerInfo, so launching LaunchActivity lets the app load the stored
     * sign-in again; the AuthInfo returned is the one the client then uses, which is why later
     * tests can swap its tokens.
     */
    private AuthInfo startSignedIn(String user, String password) throws Exception {
        storeSignIn(user, password);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        return ServerInfo.instance().getAuthInfo();
    }

    @Test
    public void expiredAccessTokenIsRenewedAndTheCallRepeated() throws Exception {
        AuthInfo authInfo = startSignedIn("user@mirivex.net", "User-2026");
        String expired = authInfo.getAccessToken();
        // The 400 ms sleep outlasts the 300 ms lifetime, so the token issued at sign-in is refused
        // on the next call and the client has to renew it.
        server.setAccessTokenLifetimeMillis(300);
        Thread.sleep(400);

        InfinityCloudClient client = new InfinityCloudClient();
        assertEquals(3, client.getPrintJobs(PrintJob.STATUS_NORMAL).size());
        assertFalse(client.isFailed());
        assertNotEquals(expired, authInfo.getAccessToken());
    }

    @Test
    public void refusedRenewalFailsTheCall() throws Exception {
        AuthInfo authInfo = startSignedIn("user@mirivex.net", "User-2026");
        // Neither token is one the server issued, so the first 401 leads to a renewal that is
        // refused as well, and the call ends with null and code 401.
        authInfo.setAccessToken("expired");
        authInfo.setRefreshToken("revoked");

        InfinityCloudClient client = new InfinityCloudClient();
        assertNull(client.getPrintJobs(PrintJob.STATUS_NORMAL));
        assertTrue(client.isFailed());
        assertEquals(401, client.getLastErrorCode());

        // Renewed, but refused again: the call fails with the second 401.
        startSignedIn("user@mirivex.net", "User-2026");
        // A zero lifetime makes even the freshly renewed token expire at once, so the single
        // renewal cannot rescue the call.
        server.setAccessTokenLifetimeMillis(0);
        assertNull(client.getPrintJobs(PrintJob.STATUS_NORMAL));
        assertTrue(client.isFailed());
        assertEquals(401, client.getLastErrorCode());
    }

    @Test
    public void unreadableAnswerFailsTheCall() throws Exception {
        // The body sits in a one-element array so the handler lambda answers with whatever the
        // test puts there later; the first answer is JSON cut off inside a string.
        String[] body = {"{\"AccessToken\":\"abc"};
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort().
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        try {
            String url = "http://127.0.0.1:" + other.getAddress().getPort();
            // Cut short after a 200: send() answers -1, not the 200.
            assertEquals(-1, new LoginRequest("user@mirivex.net", "User-2026", url, null).send());

            // JSON of another shape fails the call instead of throwing.
            body[0] = "[]";
            // login goes to the address held in ServerInfo, so ServerInfo is pointed at this
            // server with an empty AuthInfo before the client is built.
            ServerInfo.initialize(url, new AuthInfo());
            InfinityCloudClient client = new InfinityCloudClient();
            assertNull(client.login("user@mirivex.net", "User-2026"));
            assertTrue(client.isFailed());
        } finally {
            // Stopping with no delay in finally frees the port even when an assertion above fails.
            other.stop(0);
        }
    }

    @Test
    public void refusedDeviceChangesReturnFalse() throws Exception {
        startSignedIn("user@mirivex.net", "User-2026");
        InfinityCloudClient client = new InfinityCloudClient();
        // Reading the device and printer is allowed without administrator rights; only the changes
        // below are refused.
        Device device = client.getDevice(Device.TYPE_QR_CODE, "MIRIVEX-QR-0001");
        PrinterInfo printer = client.getPrinter("prn-lobby-01");

        // Not an administrator: the server refuses every change, and each call says so.
        assertFalse(client.updateDevice(device));
        assertEquals(403, client.getLastErrorCode());
        assertFalse(client.deleteDevicePrinter(device, printer));
        assertFalse(client.deleteDevice(device));
        // Both printers are still linked to the device on the server, so neither delete changed
        // its data.
        assertEquals(2, server.devicePrinterIds(device.getProximityDeviceId()).size());
    }
}
