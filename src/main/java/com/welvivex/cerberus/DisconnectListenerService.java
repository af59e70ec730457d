/*
 * Runs on the watch as a Wearable listener that keeps its feature state in step with data items
 * and messages from other nodes. A "/wear/registration" message builds a GoogleApiClient whose
 * onConnected hands a RegistrationCallback the local Node, which publishes this node under
 * /registration/ and records "registered" and "localnode" in the "conf" preferences. onDataChanged
 * reads those two preferences to enable or disable three remote activities, to store or drop
 * loss-prevention settings, and to wipe everything when this node's registration item is deleted.
 * The stored host id and sensitivity then drive loss prevention: b schedules message 0 on a
 * main-looper handler for the matching host, a cancels it and notification 1, and the handler
 * posts the alert if the message comes due.
 */
package com.welvivex.cerberus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.v;
import com.google.android.gms.wearable.x;

import c.a.a.a.f.b_2;

import java.util.Iterator;

public class DisconnectListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private final String hostIdKey = "host_id";
    private final String statusKey = "status";
    private final String registrationPathPrefix = "/registration/";
    private final String findDevicePath = "/findDeviceStatus";
    private final String emergencyPath = "/emergencyStatus";
    private final String autoTaskPath = "/autoTaskStatus";
    private final String lossPreventionPath = "/lossPrevention";
    private final String idKey  = "id";
    private final String modelKey = "model";
    private final String lossPreventionKey = "lossPrevention";
    /**
     * Alert delays in milliseconds, indexed by the stored sensitivity string parsed as an int: "0"
     * waits 10000 ms, "1" (the default in b) waits 5000 ms, and "2" posts at once; no other index
     * fits the array.
     */
    private final int[] sensitivityDelays = {10000, 5000, 0};
    private final String sensitivityKey = "sensitivity";
    private final int defaultValue = 0;
    /**
     * Written by RegistrationCallback and read in onDataChanged, which uses the same literal
     * strings rather than these fields.
     */
    private final String registeredKey = "registered";
    private final String localNodeKey = "localnode";

    private static boolean registrationPending = false;
    /**
     * Set whenever a registration message arrives; being static, it is shared by every instance of
     * the service in the process.
     */
    static boolean registrationRequested = false;
    static String lastMessage = "";

    /**
     * Null until the first registration message; later registration messages reuse it.
     */
    GoogleApiClient apiClient;

    public DisconnectListenerService() {
        // The handler must exist before any peer callback runs, since b schedules on it and a
        // removes from it.
        handler = new LossPreventionHandler(this);
    }

    private Handler handler;

    /**
     * *************implement ConnectionCallbacks**********************
     */

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Registration goes ahead only when e() holds on the client; the Node passed to
        // RegistrationCallback supplies the id used in the registration path.
        if (apiClient.e()) {
            Wearable.d.a(apiClient)
                    .a(new RegistrationCallback(this));
        }
    }

    /**
     * **************implements OnConnectionFailedListener*******************
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    /**
     * Received when new datalayer update received.
     *
     * @param dataEvents
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Iterator<DataEvent> it = dataEvents.iterator();
        boolean status;
        String path;
        // The registration state is read once for the whole buffer, so every event in it is judged
        // against the values stored before this call.
        SharedPreferences pref = getSharedPreferences("conf", MODE_PRIVATE);
        String localnode = pref.getString("localnode", "");
        boolean registered = pref.getBoolean("registered", false);
        while (it.hasNext()) {
            DataEvent event = it.next();
            path = event.b().b().getEncodedPath();

            // Each of the three feature paths follows one rule: a changed item enables its
            // activity only when its status flag is true and this watch is registered, and any
            // other changed item disables it; deleted items on these paths match no branch and
            // leave the component as it is.
            if (path.equals(findDevicePath) && event.c() == DataEvent.TYPE_CHANGED) {
                status = DataMapItem.fromDataItem(event.b()).a()
                        .b(statusKey);
                if (status && registered) {
                    getPackageManager().setComponentEnabledSetting(new ComponentName(this, RemoteFindDeviceActivity.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else {
                    getPackageManager().setComponentEnabledSetting(new ComponentName(this, RemoteFindDeviceActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }

            } else if (path.equals(emergencyPath) && event.c() == DataEvent.TYPE_CHANGED) {
                status = DataMapItem.fromDataItem(event.b()).a()
                        .b(statusKey);
                if (status && registered) {
                    getPackageManager().setComponentEnabledSetting(new ComponentName(this, RemoteEmergencyActivity.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else {
                    getPackageManager().setComponentEnabledSetting(new ComponentName(this, RemoteEmergencyActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }

            }

            else if (path.equals(autoTaskPath) && event.c() == DataEvent.TYPE_CHANGED) {
                status = DataMapItem.fromDataItem(event.b()).a()
                        .b(statusKey);
                if (status && registered) {
                    getPackageManager().setComponentEnabledSetting(new ComponentName(this, RemoteAutoTaskActivity.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else {
                    getPackageManager().setComponentEnabledSetting(new ComponentName(this, RemoteAutoTaskActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }

            }


            else if (path.equals(lossPreventionPath)) {
                SharedPreferences.Editor editor = pref.edit();
                // A changed item is stored only once registered; the sensitivity string kept here
                // is later parsed in b as an index into sensitivityDelays, so it has to be "0",
                // "1" or "2".
                if (event.c() == DataEvent.TYPE_CHANGED && registered) {
                    DataMapItem dataMap = DataMapItem.fromDataItem(event.b());
                    String host = dataMap.a()
                            .d(hostIdKey);
                    String sensitivity = dataMap.a()
                            .d(sensitivityKey);
                    editor.putBoolean(lossPreventionKey, true);
                    editor.putString(hostIdKey, host);
                    editor.putString(sensitivityKey, sensitivity);
                    editor.apply();
                } else if (event.c() == DataEvent.TYPE_DELETED) {
                    editor.putBoolean(lossPreventionKey, false);
                    editor.remove(hostIdKey);
                    editor.apply();
                }
            } else if (path.equals(registrationPathPrefix + localnode) && event.c() == DataEvent.TYPE_DELETED) {
                SharedPreferences.Editor edit = pref.edit();
                edit.clear();
                edit.apply();
                getPackageManager().setComponentEnabledSetting(new ComponentName(getApplication(), RemoteFindDeviceActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                getPackageManager().setComponentEnabledSetting(new ComponentName(getApplication(), RemoteEmergencyActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                getPackageManager().setComponentEnabledSetting(new ComponentName(getApplication(), RemoteAutoTaskActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);


            }
        }

    }


    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        // For a registration message, an existing client on which e() holds gets d(); otherwise a
        // new client is built with this service as both listener types and b() is called on it, so
        // onConnected carries the registration on.
        if (messageEvent.a().equals("/wear/registration")) {
            registrationRequested = true;
            if (apiClient != null && apiClient.e()) {
                apiClient.d();
            } else {
                apiClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(Wearable.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .b();
                apiClient.b();
            }
        }

    }

    @Override
    public void onDestroy() {
        // The client built for a registration request is released with the service.
        if (apiClient != null) {
            apiClient.c();
        }
        super.onDestroy();
    }

    @Override
    public void a(Node peer) {
        // Drop any pending loss-prevention alert and its notification
        handler.removeMessages(0);

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);

    }

    @Override
    public void b(Node peer) {
        // Loss prevention acts only for the peer whose a() matches the host id stored from the
        // /lossPrevention item; any other node is ignored.
        SharedPreferences pref = getSharedPreferences("conf", MODE_PRIVATE);
        boolean lossPrevention = pref.getBoolean(lossPreventionKey, false);
        if (lossPrevention) {
            String host = pref.getString(hostIdKey, "");
            if (peer.a().equals(host)) {
                // Delay the alert according to the chosen sensitivity
                int sensitivity = Integer.parseInt(pref.getString(sensitivityKey, "1"));

                // Message 0 is the one that a removes and the handler acts on, so if a runs within
                // the delay the alert never fires; with the default sensitivity "1" that window is
                // 5000 ms.
                Message msg = Message.obtain();
                msg.what = 0;
                handler.sendMessageDelayed(msg, sensitivityDelays[sensitivity]);
            }
        }

    }

    /**
     * Publishes this watch's node under /registration/ with its model, then stores the
     * registration, as BindListenerService does for its own requests.
     */
    static class RegistrationCallback implements b_2<Node> {

        private final DisconnectListenerService service;

        RegistrationCallback(DisconnectListenerService service) {
            this.service = service;
        }

        @Override
        public void a(final Node localNode) {
            // The path is /registration/ followed by this node's a(), the same path onDataChanged
            // watches for deletion through the stored localnode.
            v putDataMapReq = v.a(service.registrationPathPrefix + localNode.a());
            putDataMapReq.b().a(service.modelKey, Build.MODEL);
            x.a(service.getApplicationContext()).a(putDataMapReq.a()).a(new b_2<k>() {
                @Override
                public void a(k result) {
                    // Storing the node id lets onDataChanged recognise deletion of this
                    // registration, and the registered flag gates every feature branch there.
                    service.getSharedPreferences("conf", Context.MODE_PRIVATE).edit()
                            .putBoolean(service.registeredKey, true)
                            .putString(service.localNodeKey, localNode.a())
                            .apply();
                }
            });
        }
    }

    /**
     * Raises the loss-prevention alert, notification 1, when message 0 comes due.
     */
    static class LossPreventionHandler extends Handler {

        private final DisconnectListenerService service;

        LossPreventionHandler(DisconnectListenerService service) {
            // On the main looper, delayed messages do not depend on the thread that scheduled
            // them.
            super(Looper.getMainLooper());
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                String title = service.getString(R.string.loss_prevention);
                // The channel id reuses lossPreventionKey and the channel is created on each
                // alert; notification id 1 is the one a cancels.
                manager.createNotificationChannel(new NotificationChannel(service.lossPreventionKey, title,
                        NotificationManager.IMPORTANCE_HIGH));
                manager.notify(1, new Notification.Builder(service, service.lossPreventionKey)
                        .setSmallIcon(R.drawable.ic_alert)
                        .setContentTitle(title)
                        .setContentText(service.getString(R.string.phone_disconnected))
                        .build());
            }
        }
    }
}
