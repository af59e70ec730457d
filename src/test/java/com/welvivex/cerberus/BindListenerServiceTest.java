/*
 * Robolectric tests of BindListenerService that call its a method with events and then check the
 * "conf" preferences, the enabled state of the three remote screens and what the layer object
 * returns for a query. Registration is expected to store the local node and a "registered" flag.
 * Until that flag is true, switch and loss-prevention updates from the phone must be ignored.
 * Deleting this watch's own registration item must wipe "conf" and disable every screen.
 */
package com.welvivex.cerberus;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.i;
import com.google.android.gms.wearable.j;
import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.m;
import com.google.android.gms.wearable.o;
import com.google.android.gms.wearable.r;
import com.google.android.gms.wearable.x;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class BindListenerServiceTest {

    /**
     * Each test gets a freshly created service and, from it, the "conf" preferences that every
     * assertion reads.
     */
    private final BindListenerService service = Robolectric.setupService(BindListenerService.class);
    private final x layer = x.a(service);
    private final SharedPreferences conf = service.getSharedPreferences("conf", 0);

    /** A data event of the phone's. */
    private i event(int type, String path, DataMap map) {
        // Wraps the item that layer.put stores for node "phone" at the path; these tests pass type
        // 1 for updates and type 2 for deletions.
        return new i(type, layer.put("phone", path, map));
    }

    private int state(Class<?> screen) {
        return service.getPackageManager().getComponentEnabledSetting(new ComponentName(service, screen));
    }

    @Test
    public void registrationPublishesThisWatchAndStoresIt() {
        // With the registration path, the service is expected to mark itself registered and record
        // its node under "localnode".
        service.a(new r("/wear/registration", null));

        String node = conf.getString("localnode", "");
        assertTrue(conf.getBoolean("registered", false));
        m[] found = new m[1];
        // The wildcard host matches any node; the callback keeps the result, and exactly one item
        // must exist for this node, carrying Build.MODEL under "model".
        layer.a(Uri.parse("wear://*/registration/" + node)).a((m items) -> found[0] = items);
        assertEquals(1, found[0].getCount());
        assertEquals(Build.MODEL, o.a(found[0].a(0)).a().d("model"));
    }

    @Test
    public void switchesFollowThePhoneOnlyWhileRegistered() {
        DataMap on = new DataMap().a("status", true);
        // Before registration, even a true status must leave the find-device screen disabled.
        service.a(new j(event(1, "/findDeviceStatus", on)));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(RemoteFindDeviceActivity.class));

        conf.edit().putBoolean("registered", true).apply();
        // Three updates in one call now that the flag is set: the two true statuses enable their
        // screens, and the false one disables the auto-task screen.
        service.a(new j(event(1, "/findDeviceStatus", on), event(1, "/emergencyStatus", on),
                event(1, "/autoTaskStatus", new DataMap().a("status", false))));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(RemoteFindDeviceActivity.class));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(RemoteEmergencyActivity.class));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(RemoteAutoTaskActivity.class));
    }

    @Test
    public void lossPreventionIsStoredWhileRegisteredAndClearedOnDeletion() {
        DataMap settings = new DataMap().a("host_id", "phone").a("host_bluetooth_address", "AA:BB:CC:DD:EE:FF")
                .a("host_bluetooth_name", "Pixel").a("sensitivity", "2");
        // While unregistered, the settings are dropped and no "lossPrevention" key is written at
        // all.
        service.a(new j(event(1, "/lossPrevention", settings)));
        assertFalse(conf.contains("lossPrevention"));

        conf.edit().putBoolean("registered", true).apply();
        service.a(new j(event(1, "/lossPrevention", settings)));
        assertTrue(conf.getBoolean("lossPrevention", false));
        assertEquals("phone", conf.getString("host_id", null));
        assertEquals("AA:BB:CC:DD:EE:FF", conf.getString("host_bluetooth_address", null));
        assertEquals("Pixel", conf.getString("host_bluetooth_name", null));

        // A deletion turns the flag off and removes the host's id, address and name, while the
        // sensitivity "2" stays stored.
        service.a(new j(event(2, "/lossPrevention", new DataMap())));
        assertFalse(conf.getBoolean("lossPrevention", true));
        assertFalse(conf.contains("host_id") || conf.contains("host_bluetooth_address") || conf.contains("host_bluetooth_name"));
        assertEquals("2", conf.getString("sensitivity", null));
    }

    @Test
    public void missingAddressTakesTheBondedDeviceNamedLikeTheHostElseTheFirst() {
        conf.edit().putBoolean("registered", true).apply();
        // Three bonded devices, one of them without a name and placed before the host, so the name
        // search has to pass over a nameless device.
        BluetoothDevice charger = ShadowBluetoothDevice.newInstance("11:11:11:11:11:11");
        shadowOf(charger).setName("Charger");
        BluetoothDevice host = ShadowBluetoothDevice.newInstance("22:22:22:22:22:22");
        shadowOf(host).setName("Pixel");
        BluetoothAdapter adapter = service.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("33:33:33:33:33:33");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(charger, nameless, host)));
        // Read back from the adapter rather than assumed, so the expectation follows whatever
        // order the adapter iterates in.
        String first = adapter.getBondedDevices().iterator().next().getAddress();

        // The test treats this address as missing: it must be replaced by the address of the
        // bonded device named "Pixel", 22:22:22:22:22:22.
        service.a(new j(event(1, "/lossPrevention", new DataMap()
                .a("host_bluetooth_address", "02:00:00:00:00:00").a("host_bluetooth_name", "Pixel"))));
        assertEquals("22:22:22:22:22:22", conf.getString("host_bluetooth_address", null));

        // No address is given and no bonded device is named "Tablet", so the first bonded device's
        // address is expected.
        service.a(new j(event(1, "/lossPrevention", new DataMap().a("host_bluetooth_name", "Tablet"))));
        assertEquals(first, conf.getString("host_bluetooth_address", null));
    }

    @Test
    public void deletingThisWatchsRegistrationClearsSettingsAndHidesTheScreens() {
        service.a(new r("/wear/registration", null));
        String node = conf.getString("localnode", "");
        conf.edit().putBoolean("registered", true).apply();
        // Enables the find-device screen, so that the deletion below has a screen to disable.
        service.a(new j(event(1, "/findDeviceStatus", new DataMap().a("status", true))));

        service.a(new j(new i(2, new k(Uri.parse("wear://" + node + "/registration/" + node), new DataMap()))));
        assertTrue(conf.getAll().isEmpty());
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(RemoteFindDeviceActivity.class));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(RemoteEmergencyActivity.class));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(RemoteAutoTaskActivity.class));
    }
}
