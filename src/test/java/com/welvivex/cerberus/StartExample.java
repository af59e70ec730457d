/*
 * Walks the watch app through a fixed script under Robolectric and prints what each step leaves
 * behind instead of asserting it. start() connects the id "phone" on layer and feeds registration
 * and data events to the bind listener service. It prints the three remote screens' enabled states
 * and the conf preferences, then drives the find-device, emergency and auto-task screens through
 * countdown. It repeats registration, switches and the disconnect alert timing on
 * DisconnectListenerService, and ends on the plan screen without and then with a billing service.
 * Time moves only through pass, and every step shares app, layer and conf, so later prints depend
 * on what earlier steps stored.
 */
package com.welvivex.cerberus;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.StandInStore;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.i;
import com.google.android.gms.wearable.j;
import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.r;
import com.google.android.gms.wearable.s;
import com.google.android.gms.wearable.x;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start: Robolectric is the host. This plays the system and the paired phone, runs the watch's
 * services and screens and the plan screen, and prints what each shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private final Application app = RuntimeEnvironment.getApplication();
    private final x layer = x.a(app);
    /**
     * Mode 0 is MODE_PRIVATE; steps below read localnode and registered here and print every
     * entry, so this file carries state between steps.
     */
    private final SharedPreferences conf = app.getSharedPreferences("conf", 0);

    /**
     * Advances the main looper's clock and runs each task falling due in that span; pass(0) runs
     * only tasks already due.
     */
    private static void pass(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String screens() {
        StringBuilder shown = new StringBuilder();
        for (Class<?> screen : new Class<?>[] {RemoteFindDeviceActivity.class, RemoteEmergencyActivity.class, RemoteAutoTaskActivity.class}) {
            int state = app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, screen));
            // Only 1, COMPONENT_ENABLED_STATE_ENABLED, prints as enabled; the default state 0 also
            // prints as disabled.
            shown.append(screen.getSimpleName()).append(state == 1 ? " enabled  " : " disabled  ");
        }
        return shown.toString();
    }

    /** Lets the countdown run, shows the confirmation, hands its result back; prints it all. */
    private void countdown(String title, Activity screen) {
        // Read before the clock moves, so it is the text the screen showed on opening.
        String text = ((TextView) screen.findViewById(R.id.maintext)).getText().toString();
        pass(4000);
        // If the screen has started nothing for a result within the 4 s, this returns null and the
        // .intent access throws.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity confirmation = Robolectric.buildActivity(ConfirmationActivity.class, intent).setup().get();
        // The confirmation's content holds one TextView, so child 0 is its message.
        TextView confirmed = (TextView) ((ViewGroup) confirmation.findViewById(android.R.id.content)).getChildAt(0);
        // Lets the confirmation's one-second finish run before isFinishing() is printed.
        pass(1000);
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
        // The last entry of layer.messages("phone") is the one this countdown just produced; an
        // empty list throws here.
        System.out.println(title + " screen shows \"" + text + "\"; after 4 s the phone got " + layer.messages("phone")
                .get(layer.messages("phone").size() - 1).o() + "; confirmation \"" + confirmed.getText()
                + "\"; confirmation closed: " + confirmation.isFinishing() + ", screen closed: " + screen.isFinishing());
    }

    private String alert() {
        Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return alert == null ? "no alert" : "alert \"" + alert.extras.getString(Notification.EXTRA_TEXT) + "\"";
    }

    private UpgradePlan upgrade(String title) {
        // Cleared first so the printed toast belongs to this screen.
        ShadowToast.reset();
        Intent intent = new Intent(app, UpgradePlan.class).putExtra("user", "alice").putExtra("oldplan", "cerberus_pro");
        UpgradePlan screen = Robolectric.buildActivity(UpgradePlan.class, intent).setup().get();
        pass(0);
        Spinner plans = screen.findViewById(R.id.plan_select);
        StringBuilder offered = new StringBuilder();
        for (int p = 0; p < plans.getCount(); p++) {
            offered.append(p > 0 ? ", " : "").append(plans.getItemAtPosition(p));
        }
        System.out.println(title + " \"" + ((TextView) screen.findViewById(R.id.buy_text1)).getText() + "\", \""
                + ((TextView) screen.findViewById(R.id.buy_text2)).getText() + "\"; offered: " + offered + "; buy enabled: "
                + screen.findViewById(R.id.buy_market_button).isEnabled() + "; toast: " + ShadowToast.getTextOfLatestToast());
        return screen;
    }

    @Test
    public void start() {
        // Every later put and messages call uses the id "phone" given here.
        layer.connect(new s("phone", true, "cerberus_main_app"));
        BindListenerService listener = Robolectric.setupService(BindListenerService.class);

        listener.a(new r("/wear/registration", null));
        // "" when registration stored no node, which prints the path as /registration/.
        String node = conf.getString("localnode", "");
        System.out.println("Registration: watch node " + node + " published /registration/" + node
                + "; registered: " + conf.getBoolean("registered", false));

        DataMap on = new DataMap().a("status", true);
        listener.a(new j(new i(1, layer.put("phone", "/findDeviceStatus", on)), new i(1, layer.put("phone", "/emergencyStatus", on)),
                new i(1, layer.put("phone", "/autoTaskStatus", on))));
        System.out.println("Feature switches on: " + screens());

        listener.a(new j(new i(1, layer.put("phone", "/lossPrevention", new DataMap().a("host_id", "phone")
                .a("host_bluetooth_address", "AA:BB:CC:DD:EE:FF").a("host_bluetooth_name", "Phone").a("sensitivity", "1")))));
        System.out.println("Loss prevention stored: " + conf.getAll());

        countdown("Find device:", Robolectric.buildActivity(RemoteFindDeviceActivity.class).setup().get());
        countdown("Emergency:", Robolectric.buildActivity(RemoteEmergencyActivity.class).setup().get());

        layer.put("phone", "/autoTaskRulesList", new DataMap().a("rules_number", 2)
                .a("rule_name_1", "Home").a("rule_id_1", "11").a("rule_name_2", "Work").a("rule_id_2", "12"));
        RemoteAutoTaskActivity list = Robolectric.buildActivity(RemoteAutoTaskActivity.class).setup().get();
        // The list's rows are added as direct children in adapter order, so child indexes here are
        // row positions.
        ViewGroup rows = list.findViewById(R.id.recycler_view);
        TextView work = (TextView) rows.getChildAt(1);
        System.out.println("Rules list shows " + rows.getChildCount() + " rules: "
                + ((TextView) rows.getChildAt(0)).getText() + ", " + work.getText() + "; tapping " + work.getText());
        work.performClick();
        Intent execution = shadowOf(list).getNextStartedActivity();
        System.out.println("List closed: " + list.isFinishing() + "; opened " + execution.getComponent().getShortClassName()
                + " with ruleId " + execution.getStringExtra("ruleId"));
        countdown("AutoTask execution:", Robolectric.buildActivity(RemoteAutoTaskExecutionActivity.class, execution).setup().get());
        // Index 2 counts on the find-device and emergency countdowns each having left exactly one
        // earlier message for the phone.
        System.out.println("Rule id sent: " + new String(layer.messages("phone").get(2).getData()));

        listener.a(new j(new i(2, new k(android.net.Uri.parse("wear://" + node + "/registration/" + node), new DataMap()))));
        System.out.println("Unregistered: settings " + conf.getAll() + "; " + screens());

        DisconnectListenerService older = Robolectric.setupService(DisconnectListenerService.class);
        older.onMessageReceived(new MessageEvent("/wear/registration", null));
        System.out.println("Older registration: registered " + conf.getBoolean("registered", false) + " as " + conf.getString("localnode", ""));
        older.onDataChanged(new DataEventBuffer(new DataEvent(1, layer.put("phone", "/findDeviceStatus", on)),
                new DataEvent(1, layer.put("phone", "/lossPrevention", new DataMap().a("host_id", "phone").a("sensitivity", "1")))));
        System.out.println("Older switches and settings: " + screens() + "; " + conf.getAll());
        Node phone = new Node("phone");
        older.b(phone);
        // 4999 ms then 1 ms split the first 5 s, so the prints show the notification just before
        // and at the 5 s mark.
        pass(4999);
        System.out.print("Phone disconnected: after 4.999 s " + alert());
        pass(1);
        System.out.println(", after 5 s " + alert());
        older.a(phone);
        System.out.print("Phone back: " + alert());
        older.b(phone);
        // This drop of 3 s stays under 5 s; the following 10 s let any task posted during it fall
        // due before the check.
        pass(3000);
        older.a(phone);
        pass(10000);
        System.out.println("; a drop of 3 s: " + alert());

        upgrade("Plan screen without a store:");
        ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // The service, its BIND filter and the bound binder must all be set before the second
        // upgrade call so the screen's bind reaches the store.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(billing);
        shadowOf(app.getPackageManager()).addIntentFilterForService(billing, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(billing, new StandInStore());
        Button buy = upgrade("Plan screen with the stand-in store:").findViewById(R.id.buy_market_button);
        buy.performClick();
        System.out.print("Buy tapped: toast \"" + ShadowToast.getTextOfLatestToast() + "\", buy enabled: " + buy.isEnabled());
        pass(2000);
        // getTracker() needs app to be a CerberusApplication; hits lists each event sent so far.
        System.out.println(", after 2 s: " + buy.isEnabled() + "; analytics hits: " + ((CerberusApplication) app).getTracker().hits);
        System.out.println("Purchase verification needs a purchase that only a test gives the stand-in store; the licence server is not reachable here.");
    }
}
