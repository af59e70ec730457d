/*
 * Tests UpgradePlan under Robolectric: the user and plan labels and the larger plans offered for
 * each current plan, the warning when another package is installed, and disabled buying without a
 * billing service. It also covers the replace requests and the 2 s re-enable against a store that
 * answers user canceled, and the verification dialog for a plan the store already owns. open
 * builds the screen with user alice and the given old plan, then idles the main looper.
 * installStore registers a billing service bound to the given store, and each test that needs one
 * calls it before open.
 */
package com.welvivex.cerberus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.StandInStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpgradePlanTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private UpgradePlan open(String oldPlan) {
        Intent intent = new Intent(app, UpgradePlan.class).putExtra("user", "alice").putExtra("oldplan", oldPlan);
        // setup() runs create, start and resume; the idle that follows runs what the screen
        // queued, such as toasts and dialogs.
        UpgradePlan screen = Robolectric.buildActivity(UpgradePlan.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    /** Puts the store on the device, as the host would install the store app. */
    private StandInStore installStore(StandInStore store) {
        ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(billing);
        // The BIND filter lets an implicit bind resolve to the component, and the shadow then
        // hands back the store object as its binder.
        shadowOf(app.getPackageManager()).addIntentFilterForService(billing,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(billing, store);
        return store;
    }

    private static List<String> offered(UpgradePlan screen) {
        Spinner plans = screen.findViewById(R.id.plan_select);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < plans.getCount(); i++) {
            // Keeps the text before the first " - ", so "5 devices - ..." gives "5 devices"; a
            // label without the separator stays whole.
            labels.add(plans.getItemAtPosition(i).toString().split(" - ")[0]);
        }
        return labels;
    }

    private static Button buy(UpgradePlan screen) {
        return screen.findViewById(R.id.buy_market_button);
    }

    /** Waits for the licence server threads, then lets the screen's 2 s re-enable run. */
    private static void awaitVerification() throws InterruptedException {
        // Joins each thread named "c" for up to 20 s; a finished or unstarted one returns at once,
        // and a slower one is left running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("c")) {
                thread.join(20000);
            }
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void screenShowsTheUserAndPlanAndOffersOnlyLargerPlans() {
        UpgradePlan pro = open("cerberus_pro");
        assertEquals("Username: alice", ((TextView) pro.findViewById(R.id.buy_text1)).getText().toString());
        assertEquals("Current plan: 3 devices", ((TextView) pro.findViewById(R.id.buy_text2)).getText().toString());
        // For cerberus_pro only the 5 and 10 device plans are offered; cerberus_personal adds 3,
        // cerberus_family leaves only 10.
        assertEquals(Arrays.asList("5 devices", "10 devices"), offered(pro));
        assertEquals(Arrays.asList("3 devices", "5 devices", "10 devices"), offered(open("cerberus_personal")));
        assertEquals(Arrays.asList("10 devices"), offered(open("cerberus_family")));
        assertEquals(View.VISIBLE, buy(pro).getVisibility());
        // The top plan and an unknown plan both hide buying and the pro-rated note and offer only
        // a support entry.
        for (String topOrUnknown : new String[] {"cerberus_ultra", "cerberus_gold"}) {
            UpgradePlan screen = open(topOrUnknown);
            assertEquals(View.GONE, buy(screen).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.pro_rated).getVisibility());
            assertTrue(offered(screen).get(0).startsWith("Contact support"));
        }
    }

    @Test
    public void theOtherVariantInstalledRaisesAWarning() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.welvivex.cerberuss";
        // Installed before open, since the warning is read right after the screen opens.
        shadowOf(app.getPackageManager()).installPackage(other);
        open("cerberus_pro");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.both_versions), shadowOf(warning).getMessage().toString());
    }

    @Test
    public void withoutAStoreBuyingIsDisabled() {
        UpgradePlan screen = open("cerberus_pro");
        assertEquals(app.getString(R.string.inapp_disabled), ShadowToast.getTextOfLatestToast());
        assertFalse(buy(screen).isEnabled());
    }

    @Test
    public void eachLabelsPlanReplacesTheOldOneUnpaidShowsTheErrorAndBuyingIsEnabledAgainAfterTwoSeconds() {
        List<String> asked = new ArrayList<>();
        // Records each request as oldSkus -> sku and still lets the store answer; owning nothing,
        // it answers 1, giving the user canceled toast.
        installStore(new StandInStore() {
            @Override
            public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku,
                                                    String type, String developerPayload) {
                asked.add(oldSkus + " -> " + sku);
                return super.getBuyIntentToReplaceSkus(apiVersion, packageName, oldSkus, sku, type, developerPayload);
            }
        });
        UpgradePlan screen = open("cerberus_personal");
        Spinner plans = screen.findViewById(R.id.plan_select);
        // With cerberus_personal, positions 0, 1 and 2 ask for cerberus_pro, cerberus_family and
        // cerberus_ultra, as the asked list confirms.
        for (int position = 0; position < 3; position++) {
            plans.setSelection(position);
            buy(screen).performClick();
            assertEquals("Error: Unable to buy item (response: 1:User canceled)", ShadowToast.getTextOfLatestToast());
            assertFalse(buy(screen).isEnabled());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(buy(screen).isEnabled());
        }
        assertEquals(Arrays.asList("[cerberus_personal] -> cerberus_pro", "[cerberus_personal] -> cerberus_family",
                "[cerberus_personal] -> cerberus_ultra"), asked);

        // The first hit is the store reply and the second the button press, labelled with the
        // user.
        List<Map<String, String>> hits = ((CerberusApplication) app).getTracker().hits;
        assertEquals("play_reply", hits.get(0).get("category"));
        assertEquals("button_press", hits.get(1).get("category"));
        assertEquals("alice", hits.get(1).get("label"));
    }

    @Test
    public void anOwnedPlanIsVerifiedWithTheLicenceServerAndBuyingEnabledAgainWithoutAReply() throws Exception {
        StandInStore store = installStore(new StandInStore());
        // Position 2 below selects cerberus_ultra, which this purchase makes the store report as
        // already owned.
        store.givePurchase("subs", "cerberus_ultra", app.getPackageName());
        UpgradePlan screen = open("cerberus_personal");
        ((Spinner) screen.findViewById(R.id.plan_select)).setSelection(2);

        buy(screen).performClick();
        // Runs the posted work that shows the verification dialog before it is read.
        shadowOf(getMainLooper()).idle();
        ProgressDialog verifying = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.purchase_verify), shadowOf(verifying).getMessage().toString());
        assertFalse(buy(screen).isEnabled());

        // Per the test's name, the dialog closes and buying returns within the 2 s even though no
        // verification reply arrives.
        awaitVerification();
        assertFalse(verifying.isShowing());
        assertTrue(buy(screen).isEnabled());
    }
}
