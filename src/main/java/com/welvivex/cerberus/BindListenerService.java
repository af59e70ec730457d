package com.welvivex.cerberus;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.i;
import com.google.android.gms.wearable.j;
import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.o;
import com.google.android.gms.wearable.r;
import com.google.android.gms.wearable.s;
import com.google.android.gms.wearable.v;
import com.google.android.gms.wearable.w;
import com.google.android.gms.wearable.x;
import com.google.android.gms.wearable.y;

import java.util.Iterator;
import java.util.Set;

/**
 * Wear listener service: mirrors the phone's feature switches onto this watch's launcher
 * activities, stores loss prevention settings, and answers registration requests from the phone.
 */
public class BindListenerService extends y {

    // Register and provide the node id of the local watch
    private static String localNodeId = "";

    @Override
    public void a(j dataEvents) { //  function that is initiated when a data event happens

        // Settings are read once per batch, so a registration written by the other callback while
        // this batch runs is not seen until the next batch.
        SharedPreferences cerberusSettings = getSharedPreferences("conf", MODE_PRIVATE);
        String nodeId = cerberusSettings.getString("localnode", "");
        // Until registration completes, every status event below disables its activity, whatever
        // the status says.
        boolean registered = cerberusSettings.getBoolean("registered", false);

        // go through all received data events
        final Iterator<i> iterator = dataEvents.iterator();
        while (iterator.hasNext()) {
            i event = iterator.next();
            // what is the url of the data event
            String eventUrl = event.c().i().getEncodedPath();
            if (eventUrl != null) {
                // Each status path toggles one activity on a data changed event, and
                // other types leave the current state as it is.
                if (eventUrl.equals("/findDeviceStatus")) {
                    //check event type: data changed?
                    if (event.a() == DataEvent.TYPE_CHANGED) {
                        //get status from data map
                        boolean isEnabled = o.a(event.c()).a().b("status");
                        // Both the phone's flag and the local registration are needed to show the
                        // activity; a missing flag reads as false and disables it.
                        if (isEnabled && registered) {
                            getPackageManager().setComponentEnabledSetting(new ComponentName(this, RemoteFindDeviceActivity.class),
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        }
                        else {
                            getPackageManager().setComponentEnabledSetting(new ComponentName(this, RemoteFindDeviceActivity.class),
                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        }
                    }
                }
                if (eventUrl.equals("/emergencyStatus")) {
                    //check event type: data changed?
                    if (event.a() == DataEvent.TYPE_CHANGED) {
                        //get status from data map
                        boolean isEnabled = o.a(event.c()).a().b("status");
                        if (isEnabled && registered) {
                            getPackageManager().setComponentEnabledSetting(new ComponentName(this, RemoteEmergencyActivity.class),
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        }
                        else {
                            getPackageManager().setComponentEnabledSetting(new ComponentName(this, RemoteEmergencyActivity.class),
                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        }
                    }
                }
                if (eventUrl.equals("/autoTaskStatus")) {
                    //check event type: data changed?
                    if (event.a() == DataEvent.TYPE_CHANGED) {
                        //get status from data map
                        boolean isEnabled = o.a(event.c()).a().b("status");
                        if (isEnabled && registered) {
                            getPackageManager().setComponentEnabledSetting(new ComponentName(this, RemoteAutoTaskActivity.class),
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        }
                        else {
                            getPackageManager().setComponentEnabledSetting(new ComponentName(this, RemoteAutoTaskActivity.class),
                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        }
                    }
                }
                // Loss prevention is stored only when registered, but a deletion clears
                // it even when unregistered.
                if (eventUrl.equals("/lossPrevention")) {
                    final SharedPreferences.Editor editor = cerberusSettings.edit();
                    //check event type: data changed?
                    if (event.a() == DataEvent.TYPE_CHANGED && registered) {
                        //get data from map
                        o dataMapItem = o.a(event.c());
                        String hostId = dataMapItem.a().d("host_id");
                        String hostBluetoothAddress = dataMapItem.a().d("host_bluetooth_address");
                        String hostBluetoothName = dataMapItem.a().d("host_bluetooth_name");
                        String sensitivity = dataMapItem.a().d("sensitivity");
                        // on update set the data in the shared preferences
                        editor.putBoolean("lossPrevention", true);
                        editor.putString("host_id", hostId);
                        // A null address is treated as empty so both cases take the bonded device
                        // lookup.
                        hostBluetoothAddress = hostBluetoothAddress == null?"":hostBluetoothAddress;
                        // 02:00:00:00:00:00 is the fixed value Android reports in place of the
                        // real Bluetooth address, so it is treated like no address.
                        if ((hostBluetoothAddress.equals("")) || (hostBluetoothAddress.equals("02:00:00:00:00:00"))) {
                            // no usable address: take the bonded device named like the host, else the first bonded device
                            String selectedAddress = "";
                            BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
                            // An empty bonded set leaves the stored address as the empty string.
                            Set<BluetoothDevice> bondedDevices = bluetoothManager.getAdapter().getBondedDevices();
                            int count = 0;
                            boolean found = false;
                            for (BluetoothDevice bondedDevice : bondedDevices) {
                                if (count == 0) {
                                    selectedAddress = bondedDevice.getAddress();
                                }
                                // A bonded device with no name never matches. If several
                                // devices share the host name, the last one in iteration order
                                // wins.
                                if (hostBluetoothName != null && hostBluetoothName.equals(bondedDevice.getName())) {
                                    hostBluetoothAddress = bondedDevice.getAddress();
                                    found = true;
                                }
                                count++;
                            }
                            // Example: bonded devices A and B with B named like the host gives B's
                            // address; with no name match, A, the first one seen, is used.
                            if (found) {
                                selectedAddress = hostBluetoothAddress;
                            }
                            hostBluetoothAddress = selectedAddress;
                        }
                        editor.putString("host_bluetooth_address", hostBluetoothAddress);
                        editor.putString("host_bluetooth_name", hostBluetoothName);
                        editor.putString("sensitivity", sensitivity);
                        editor.apply();
                    }
                    // data deleted
                    else if (event.a() == DataEvent.TYPE_DELETED  ){
                        // Sensitivity is not removed on deletion, so the previous value stays
                        // stored.
                        editor.putBoolean("lossPrevention", false);
                        editor.remove("host_id");
                        editor.remove("host_bluetooth_address");
                        editor.remove("host_bluetooth_name");
                        editor.apply();
                    }

                }
                // With no stored node id this only matches the path "/registration/", so the reset
                // needs a completed registration.
                if (eventUrl.equals("/registration/" + nodeId) && event.a() == DataEvent.TYPE_DELETED  ){

                    SharedPreferences.Editor editor = cerberusSettings.edit();
                    // Clearing wipes all keys in "conf", including "registered" and "localnode",
                    // so the phone has to register again.
                    editor.clear();
                    editor.apply();

                    // All three activities are hidden, since clearing the flag alone does not
                    // change the enabled state already set.
                    getPackageManager().setComponentEnabledSetting(new ComponentName(getApplication(), RemoteFindDeviceActivity.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    getPackageManager().setComponentEnabledSetting(new ComponentName(getApplication(), RemoteEmergencyActivity.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    getPackageManager().setComponentEnabledSetting(new ComponentName(getApplication(), RemoteAutoTaskActivity.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                }
            }
        }
    }

    @Override
    public void a(r messageEvent) {
        super.a(messageEvent);
        // Any other message path gets only the superclass handling.
        if(messageEvent.o().equals("/wear/registration")) {

            // request node id for the local node and obtain
            x.c(this).f().a(new c.a.a.a.f.b_2<s>() {
                @Override
                public void a(s node) {

                    // The node id is kept in a static field so the nested result callback can
                    // store the same id it published under.
                    localNodeId = node.d();

                //  with the node id set the data path namespace
                v putDataMapReq = v.a("/registration/"+localNodeId);
                // set the keys and values to the data object that contains the pairs
                putDataMapReq.b().a("model", Build.MODEL);
                // once the data has been placed into the data object, convert it to a data request
                w putDataReq = putDataMapReq.a();
                // send the formatted data request
                x.a(getApplicationContext()).a(putDataReq)
                        .a(new c.a.a.a.f.b_2<k>() {
                            @Override
                            public void a(k result) {
                                SharedPreferences cerberusSettings = getSharedPreferences("conf", MODE_PRIVATE);
                                SharedPreferences.Editor editor = cerberusSettings.edit();
                                // The registered state is persisted only after the put succeeds;
                                // on failure nothing is stored and no error is shown.
                                editor.putBoolean("registered", true);
                                editor.putString("localnode", localNodeId);
                                editor.apply();
                            }
                        });
                }
            });
        }
    }
}
