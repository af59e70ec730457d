/*
 * Robolectric tests of DisconnectListenerService through onDataChanged, onMessageReceived and its
 * a and b methods that take a Node. Data changes and registration requests are expected to update
 * "conf" and the screens. A registration request must not mark the watch registered while
 * layer.unavailable is set. With loss prevention on, b for the stored host is expected to post
 * notification 1 after a delay chosen by the sensitivity, and a for that host is expected to
 * remove it.
 */
package com.welvivex.cerberus;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.m;
import com.google.android.gms.wearable.o;
import com.google.android.gms.wearable.x;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DisconnectListenerServiceTest {

    private final DisconnectListenerService service = Robolectric.setupService(DisconnectListenerService.class);
    private final x layer = x.a(service);
    private final SharedPreferences conf = service.getSharedPreferences("conf", 0);
    /**
     * Its id matches the "host_id" that guard stores, so calls made with it count as the host.
     */
    private final Node phone = new Node("phone");

    private DataEvent event(int type, String path, DataMap map) {
        return new DataEvent(type, layer.put("phone", path, map));
    }

    /**
     * Turns loss prevention on directly in "conf", without going through a data change.
     */
    private void guard(String host, String sensitivity) {
        conf.edit().putBoolean("lossPrevention", true).putString("host_id", host).putString("sensitivity", sensitivity).apply();
    }

    /**
     * Advances the main looper's clock by the given time, running whatever falls due, then returns
     * notification 1, or null if none is posted.
     */
    private Notification alertAfter(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void dataChangesSwitchScreensStoreSettingsAndUnregister() {
        conf.edit().putBoolean("registered", true).putString("localnode", "watch").apply();
        service.onDataChanged(new DataEventBuffer(event(1, "/emergencyStatus", new DataMap().a("status", true)),
                event(1, "/lossPrevention", new DataMap().a("host_id", "phone").a("sensitivity", "0"))));
        ComponentName emergency = new ComponentName(service, RemoteEmergencyActivity.class);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, service.getPackageManager().getComponentEnabledSetting(emergency));
        assertTrue(conf.getBoolean("lossPrevention", false));
        assertEquals("phone", conf.getString("host_id", null));
        assertEquals("0", conf.getString("sensitivity", null));

        service.onDataChanged(new DataEventBuffer(event(2, "/lossPrevention", new DataMap())));
        assertFalse(conf.getBoolean("lossPrevention", true));
        // With loss prevention off, b for the host must post nothing, even after the longest delay
        // of 10000 ms.
        service.b(phone);
        assertNull(alertAfter(10000));

        service.onDataChanged(new DataEventBuffer(new DataEvent(2,
                new k(Uri.parse("wear://watch/registration/watch"), new DataMap()))));
        assertTrue(conf.getAll().isEmpty());
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, service.getPackageManager().getComponentEnabledSetting(emergency));
    }

    @Test
    public void registrationRequestConnectsAndRegistersAgainOnReconnect() {
        service.onMessageReceived(new MessageEvent("/wear/registration", null));
        String node = conf.getString("localnode", "");
        assertTrue(conf.getBoolean("registered", false));
        m[] found = new m[1];
        layer.a(Uri.parse("wear://*/registration/" + node)).a((m items) -> found[0] = items);
        assertEquals(Build.MODEL, o.a(found[0].a(0)).a().d("model"));

        // After "conf" is cleared, a second request must record the same node id again.
        conf.edit().clear().apply();
        service.onMessageReceived(new MessageEvent("/wear/registration", null));
        assertEquals(node, conf.getString("localnode", ""));
    }

    @Test
    public void registrationWaitsWhileTheDataLayerIsUnavailable() {
        layer.unavailable = true;
        service.onMessageReceived(new MessageEvent("/wear/registration", null));
        assertFalse(conf.getBoolean("registered", false));
    }

    @Test
    public void hostDisconnectAlertsAfterTheSensitivitysDelayAndReconnectCancels() {
        // Delays indexed by sensitivity: "1" gives 5000 ms, so there is no alert at 4999 ms and
        // one at 5000 ms, because the waits in alertAfter add up.
        long[] delays = {10000, 5000, 0};
        for (int sensitivity = 0; sensitivity < 3; sensitivity++) {
            guard("phone", String.valueOf(sensitivity));
            service.b(phone);
            // Sensitivity "2" has no earlier moment to check; its alert must appear after a single
            // 1 ms step.
            if (delays[sensitivity] > 0) {
                assertNull(alertAfter(delays[sensitivity] - 1));
            }
            Notification alert = alertAfter(1);
            assertNotNull(alert);
            assertEquals(service.getString(R.string.phone_disconnected), alert.extras.getString(Notification.EXTRA_TEXT));
            // a for the same node must take the alert away at once.
            service.a(phone);
            assertNull(alertAfter(0));
        }
    }

    @Test
    public void noAlertForAReconnectWithinTheDelayOrAnotherPeer() {
        guard("phone", "1");
        // a arrives before the 5000 ms delay ends, so no alert may follow.
        service.b(phone);
        service.a(phone);
        assertNull(alertAfter(10000));

        // b for a node other than host_id "phone" must never alert.
        service.b(new Node("tablet"));
        assertNull(alertAfter(10000));
    }
}
