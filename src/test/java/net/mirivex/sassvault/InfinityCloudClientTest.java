package net.mirivex.sassvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 18: an expired access token is renewed once and the call repeated; failures reach the caller. */
@RunWith(RobolectricTestRunner.class)
public class InfinityCloudClientTest extends AppTestSupport {

    private AuthInfo startSignedIn(String user, String password) throws Exception {
        storeSignIn(user, password);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        return ServerInfo.instance().getAuthInfo();
    }

    @Test
    public void expiredAccessTokenIsRenewedAndTheCallRepeated() throws Exception {
        AuthInfo authInfo = startSignedIn("user@mirivex.net", "User-2026");
        String expired = authInfo.getAccessToken();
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
        authInfo.setAccessToken("expired");
        authInfo.setRefreshToken("revoked");

        InfinityCloudClient client = new InfinityCloudClient();
        assertNull(client.getPrintJobs(PrintJob.STATUS_NORMAL));
        assertTrue(client.isFailed());
        assertEquals(401, client.getLastErrorCode());
    }

    @Test
    public void refusedDeviceChangesReturnFalse() throws Exception {
        startSignedIn("user@mirivex.net", "User-2026");
        InfinityCloudClient client = new InfinityCloudClient();
        Device device = client.getDevice(Device.TYPE_QR_CODE, "MIRIVEX-QR-0001");
        PrinterInfo printer = client.getPrinter("prn-lobby-01");

        // Not an administrator: the server refuses every change, and each call says so.
        assertFalse(client.updateDevice(device));
        assertEquals(403, client.getLastErrorCode());
        assertFalse(client.deleteDevicePrinter(device, printer));
        assertFalse(client.deleteDevice(device));
        assertEquals(2, server.devicePrinterIds(device.getProxmityDeviceId()).size());
    }
}
