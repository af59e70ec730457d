/*
 * Shows the signed-in user's current plan and lets them move a Google Play subscription up to a
 * larger device plan, then confirms the purchase with a remote server. onCreate reads the old plan
 * from the launching intent, fills a spinner with only the larger plans, and sets up the IabHelper
 * billing connection. The buy button picks a SKU from the chosen label and launches a replace-SKU
 * subscription purchase whose result returns through onActivityResult to purchaseListener. A
 * successful or already-owned purchase goes to verifyPurchase, which posts it from a worker thread
 * and reacts on the UI thread. The messageHandler re-enables the buy button after a delay when a
 * purchase attempt ends without success.
 */
package com.welvivex.cerberus;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welvivex.cerberus.util.Base64Util;
import com.welvivex.cerberus.util.IabException;
import com.welvivex.cerberus.util.IabHelper;
import com.welvivex.cerberus.util.IabResult;
import com.welvivex.cerberus.util.Inventory;
import com.welvivex.cerberus.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;

public class UpgradePlan extends AppCompatActivity {

    /**
     * Analytics tracker from the application object, used for button and purchase-reply events.
     */
    private Tracker tracker;

    private String username;
    /**
     * Current subscription SKU from the "oldplan" extra; it sets the device threshold and is the
     * SKU the purchase replaces.
     */
    private String oldPlan;

    /**
     * Label such as "3 devices", built in onCreate only when oldPlan matches one of the four known
     * SKUs.
     */
    private String currentPlanLabel;

    private TextView usernameText, currentPlanText;
    private TextView proRatedText;
    private Button buyMarketButton;
    private Spinner planSelect;

    /**
     * Billing helper created in onCreate, disposed and nulled in onDestroy.
     */
    IabHelper iabHelper;
    /**
     * Progress dialog shared by purchaseListener, queryPurchases and the worker thread's UI
     * runnables, which dismiss whichever instance was stored last.
     */
    private ProgressDialogFragment progressFragment;

    /**
     * Sent as the developer payload of the buy intent, and used as the nonce when verifyPurchase
     * runs for an already-owned purchase.
     */
    private String developerPayload = "12345";
    /**
     * Set to one more than the device count of the old plan, so a plan of N devices is offered
     * only when deviceCount <= N. It stays 999 when oldPlan matches no known SKU, which takes the
     * same path as the largest plan.
     */
    private int deviceCount = 999;
    /**
     * SKU of the plan chosen in the click handler; queryPurchases reads this field, so it must be
     * set before that call.
     */
    private String sku = "cerberus_ultra";

    // Re-enables the buy button (message 1)
    private Handler messageHandler = new Handler(){

        @Override
        public void handleMessage(Message msg){
            // Every message sent in this class uses what = 1, so any other value is ignored.
            if(msg.what==1)
                buyMarketButton.setEnabled(true);

        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Task descriptions were added in Lollipop, so older versions skip the recent-apps colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(null, null, getResources().getColor(R.color.primary_dark));
            setTaskDescription(taskDesc);

        }

        final String packageName = this.getPackageName();

        setContentView(R.layout.upgradeplan);

        // Both extras must be present on the launching intent.
        oldPlan = getIntent().getExtras().getString("oldplan");
        username = getIntent().getExtras().getString("user");

        buyMarketButton = findViewById(R.id.buy_market_button);

        usernameText = findViewById(R.id.buy_text1);
        currentPlanText = findViewById(R.id.buy_text2);
        proRatedText = findViewById(R.id.pro_rated);

        planSelect = findViewById(R.id.plan_select);

        tracker = ((CerberusApplication) getApplication()).getTracker();

        if (oldPlan.equals("cerberus_personal")) {

            currentPlanLabel = "1 " + getResources().getString(R.string.device);
            deviceCount = 2;

        }

        if (oldPlan.equals("cerberus_pro")) {

            currentPlanLabel = "3 " + getResources().getString(R.string.devices);
            deviceCount = 4;

        }

        if (oldPlan.equals("cerberus_family")) {

            currentPlanLabel = "5 " + getResources().getString(R.string.devices);
            deviceCount = 6;

        }

        // Example: the 10-device plan sets deviceCount to 11, which exceeds 10, so the block below
        // hides the pro-rated text and buy button and the spinner gets only the contact line.
        if (oldPlan.equals("cerberus_ultra")) {

            currentPlanLabel = "10 " + getResources().getString(R.string.devices);
            deviceCount = 11;

        }

        usernameText.setText(getResources().getString(R.string.username_label_login) + " " + username);
        currentPlanText.setText(getResources().getString(R.string.current_plan) + ": " + currentPlanLabel);

        if (deviceCount > 10) {

            proRatedText.setVisibility(View.GONE);
            buyMarketButton.setVisibility(View.GONE);

        }

        // Only plans larger than the current one are offered
        List<String> spinnerArray =  new ArrayList<String>();
        // Example: for the 3-device plan deviceCount is 4, so the 1-device and 3-device entries
        // are skipped and only the 5-device and 10-device entries remain. Each label starts with
        // its device count, which the click handler parses.
        if (deviceCount <= 1) {

            spinnerArray.add("1 " + getResources().getString(R.string.device) + " - 5€/" + getResources().getString(R.string.year));

        }

        if (deviceCount <= 3) {

            spinnerArray.add("3 " + getResources().getString(R.string.devices) + " - 14€/" + getResources().getString(R.string.year));

        }

        if (deviceCount <= 5) {

            spinnerArray.add("5 " + getResources().getString(R.string.devices) + " - 22.50€/" + getResources().getString(R.string.year));

        }

        if (deviceCount <= 10) {

            spinnerArray.add("10 " + getResources().getString(R.string.devices) + " - 43€/" + getResources().getString(R.string.year));

        }

        if (deviceCount > 10) {

            spinnerArray.add("Contact support@antitheft-service.example for a quote.");

        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        planSelect.setAdapter(adapter);
        planSelect.setPrompt(getResources().getString(R.string.select_plan));

        adapter.notifyDataSetChanged();

        // Passed through CerberusHelper.unscramble and handed to CerberusHelper.setKey before
        // billing setup; nothing else here reads it.
        String key = "BAQADIQ0oeUEdbbLYEcMuT0EFLJBf32JYdiNFHUtqqOVxIsTPj4YQBjj7uR5kO1Nbsaw2y67HjpuWgyNS8IrdAXAl4hzni+G8KoMf72Zqn0/ksbgCpW4Qv0uHz4JM5GJ6qTTJnmSPgbIDHMFDB2jfKh6z9r3f2GukwnbhK/3sPd3ws2OQITG7Uhv4VxlNYATvwzJm9qtfpTTIUPmJlrscH2TxlkCKh8vw5/Zx+vkUToD4l2o1JrGwW6Ahl6BrPhhWedZ3A+/dXeWUrXmm8MbW1ffkDRedg1cgejlGEqL0t/oxR9ppJf32KKqzo6MNhtrmOgqTPgYLwNd6GCW6+B5InmVRvStAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM";

        key = CerberusHelper.unscramble(key);
        CerberusHelper.setKey(key);

        // The public key is stored reversed
        String base64EncodedPublicKey = "BAQADIQ0oeUEdbbLYEcMuT0EFLJBf32JYdiNFHUtqqOVxIsTPj4YQBjj7uR5kO1Nbsaw2y67HjpuWgyNS8IrdAXAl4hzni+G8KoMf72Zqn0/ksbgCpW4Qv0uHz4JM5GJ6qTTJnmSPgbIDHMFDB2jfKh6z9r3f2GukwnbhK/3sPd3ws2OQITG7Uhv4VxlNYATvwzJm9qtfpTTIUPmJlrscH2TxlkCKh8vw5/Zx+vkUToD4l2o1JrGwW6Ahl6BrPhhWedZ3A+/dXeWUrXmm8MbW1ffkDRedg1cgejlGEqL0t/oxR9ppJf32KKqzo6MNhtrmOgqTPgYLwNd6GCW6+B5InmVRvStAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM";
        base64EncodedPublicKey = new StringBuilder(base64EncodedPublicKey).reverse().toString();

        // The reversed string is the public key IabHelper receives for its purchase checks.
        iabHelper = new IabHelper(this, base64EncodedPublicKey);

        iabHelper.debugLogging = false;

        // Setup runs asynchronously; on success nothing changes and the buy button stays enabled.
        iabHelper.startSetup(new IabHelper.OnSetupFinishedListener() {

            @Override
            public void onSetupFinished(IabResult result) {

                if (!result.isSuccess()) {

                    // Ends the helper's async state so later operations are not blocked, then the
                    // button is disabled because billing is unusable.
                    iabHelper.endAsyncOperation();

                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.inapp_disabled), Toast.LENGTH_LONG).show();

                    buyMarketButton.setEnabled(false);

                }

            }
        });

        // Warn when the other variant of the app is installed too
        String packageToCheck = "";

        // Each of the two package variants checks for the other one.
        if (packageName.equals("com.welvivex.cerberus")) {

            packageToCheck = "com.welvivex.cerberuss";

        }

        if (packageName.equals("com.welvivex.cerberuss")) {

            packageToCheck = "com.welvivex.cerberus";

        }

        List<ApplicationInfo> installedApps = this.getPackageManager().getInstalledApplications(0);

        for (ApplicationInfo app : installedApps) {

            if (app.packageName.equals(packageToCheck)) {

                // A dialog is shown for each matching installed app; the close button has an empty
                // handler because the builder's buttons dismiss the dialog themselves.
                new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.both_versions))
                        .setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();

            }

        }

        buyMarketButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Disabled at once so repeated taps cannot start overlapping purchase flows; it is
                // re-enabled through messageHandler or in the branch below.
                buyMarketButton.setEnabled(false);

                if (packageName.equals("com.welvivex.cerberuss")) {

                    Toast.makeText(getApplicationContext(), "If you want to buy the license on Google Play, install the normal version of Cerberus from the Play Store and buy the license from there.", Toast.LENGTH_LONG).show();

                    buyMarketButton.setEnabled(true);

                    return;

                }

                // Maps the label's leading device count to a SKU. Example: "10 devices - 43€/year"
                // starts with "1", so the nested "10" check is needed to pick cerberus_ultra
                // rather than cerberus_personal.
                String planString = planSelect.getSelectedItem().toString();

                    // 1/3/5/10 devices
                    if (planString.startsWith("1")) {

                        if (planString.startsWith("10")) {

                            sku = "cerberus_ultra";

                        } else {

                            sku = "cerberus_personal";

                        }

                    }

                    if (planString.startsWith("3")) {

                        sku = "cerberus_pro";

                    }

                    if (planString.startsWith("5")) {

                        sku = "cerberus_family";

                    }

                    // Runs with the SKU just chosen: if that SKU is already owned, verification
                    // starts before the purchase flow is launched below.
                    queryPurchases();

                    CerberusHelper.log(UpgradePlan.this, "Starting purchase.");

                    // The replace-SKU call takes a list; here it holds only the old plan, which
                    // the new SKU replaces.
                    final ArrayList<String> oldSkus = new ArrayList<>();
                    oldSkus.add(oldPlan);

                    try {

                        IabHelper helper = iabHelper;

                        helper.checkSetupDone("launchPurchaseFlow");
                        // Marks the helper busy; every path below that calls purchaseListener lets
                        // it end the async operation again.
                        helper.startAsyncOperation("launchPurchaseFlow");

                        // With no subscription support, the listener gets a failure result and no
                        // buy intent is built.
                        if (!helper.subscriptionsSupported) {

                            IabResult result = new IabResult(-1009, "Subscriptions are not available.");
                            if (purchaseListener != null) {
                                purchaseListener.onPurchaseFinished(result, null);
                            }

                        } else {

                            // Subscription upgrade: the new plan replaces the old one
                            try {

                                helper.logDebug("Constructing buy intent for " + sku + ", item type: subs");
                                // Uses billing API version 5, which provides the replace-SKU call,
                                // for type "subs" with the fixed developer payload.
                                Bundle buyIntentBundle = helper.billingService.getBuyIntentToReplaceSkus(5, helper.context.getPackageName(), oldSkus, sku, "subs", developerPayload);
                                int response = helper.getResponseCodeFromBundle(buyIntentBundle);

                                // A response code of 0 means the bundle carries a BUY_INTENT to
                                // launch.
                                if (response == 0) {

                                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                    helper.logDebug("Launching buy intent for " + sku + ". Request code: 123");
                                    // The helper uses this request code, listener and item type
                                    // when handleActivityResult receives the result, so they must
                                    // be set before the intent starts.
                                    helper.requestCode = 123;
                                    helper.purchaseListener = purchaseListener;
                                    helper.purchasingItemType = "subs";
                                    // Request code 123 must match helper.requestCode; the result
                                    // returns through onActivityResult to handleActivityResult and
                                    // then purchaseListener.
                                    UpgradePlan.this.startIntentSenderForResult(pendingIntent.getIntentSender(), 123, new Intent(), 0, 0, 0);

                                } else {

                                    // The non-zero response is passed on to the listener, which
                                    // ends the async operation and shows the error.
                                    helper.logError("Unable to buy item, Error response: " + IabHelper.getResponseDesc(response));
                                    IabResult result = new IabResult(response, "Unable to buy item");
                                    if (purchaseListener != null) {
                                        purchaseListener.onPurchaseFinished(result, null);
                                    }

                                }

                            } catch (IntentSender.SendIntentException e) {

                                // Raised when the pending intent cannot be started from the
                                // activity.
                                CerberusHelper.reportException(helper.context, e);
                                helper.logError("SendIntentException while launching purchase flow for sku " + sku);
                                IabResult result = new IabResult(-1004, "Failed to send intent.");
                                if (purchaseListener != null) {
                                    purchaseListener.onPurchaseFinished(result, null);
                                }

                            } catch (RemoteException e) {

                                // Raised by the billing service call that builds the buy intent.
                                CerberusHelper.reportException(helper.context, e);
                                helper.logError("RemoteException while launching purchase flow for sku " + sku);
                                IabResult result = new IabResult(-1001, "Remote exception while starting purchase flow");
                                if (purchaseListener != null) {
                                    purchaseListener.onPurchaseFinished(result, null);
                                }

                            }

                        }

                    } catch (Exception e) {

                        // Catches anything else thrown in the flow, such as from checkSetupDone;
                        // it is reported and no purchase is started.
                        CerberusHelper.reportException(getApplicationContext(), e);

                    }

                // Sent on every tap that passes the package check, whatever the purchase outcome.
                tracker.send(new HitBuilders.EventBuilder()
                        .a("button_press")
                        .b("play_button")
                        .c(username)
                        .a());

            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (iabHelper != null) {

            iabHelper.dispose();

        }

        // Nulling after dispose lets the null check above skip a second dispose.
        iabHelper = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        ((CerberusApplication) getApplication()).getTracker();
        // Starts activity tracking with Google Analytics.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).b();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper returns true for the request code it launched and consumes the result; other
        // results go to the superclass.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Menu key workaround for LGE devices on API 16
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallowing the menu key press here lets onKeyUp open the options menu itself on the
        // matching devices.
        if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && Build.MANUFACTURER.compareTo("LGE") == 0) {
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && Build.MANUFACTURER.compareTo("LGE") == 0) {
            openOptionsMenu();
            return true;
        } else
            return super.onKeyUp(keyCode, event);
    }

    private IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult result, final Purchase purchase) {

            // Ended first so later helper calls such as queryInventory in queryPurchases are not
            // refused as overlapping.
            iabHelper.endAsyncOperation();

            if (result.isFailure()) {

                CerberusHelper.log(UpgradePlan.this, "Purchase failed, error: " + result.message);

                // Matching is done on the message text. A cancellation schedules the button
                // re-enable after 2 seconds and still falls into the else branch below, so it is
                // also shown as an error toast.
                if (result.message.contains("cancelled") || result.message.contains("canceled")) {

                    Message msg = Message.obtain();
                    msg.what = 1;
                    messageHandler.sendMessageDelayed(msg, 2000);

                }

                // An "already owned" failure checks the inventory for the selected SKU and
                // verifies that purchase instead of reporting an error.
                if (result.message.contains("Already Owned") || result.message.contains("already owned")) {

                    queryPurchases();

                } else {

                    Toast.makeText(getApplicationContext(), "Error: " + result.message, Toast.LENGTH_LONG).show();

                    tracker.send(new HitBuilders.EventBuilder()
                            .a("play_reply")
                            .b(result.message)
                            .c(username)
                            .a());

                }
            } else {

                // The dialog stays up until the worker thread in verifyPurchase posts a dismissal.
                FragmentManager fm = getFragmentManager();
                progressFragment = new ProgressDialogFragment();
                Bundle arg = new Bundle();
                arg.putString("msg", getResources().getString(R.string.purchase_verify));
                progressFragment.setArguments(arg);
                progressFragment.show(fm, "progressdialogfragment");

                // False makes the nonce come from the purchase's own developer payload.
                verifyPurchase(purchase, false);

                tracker.send(new HitBuilders.EventBuilder()
                        .a("play_reply")
                        .b("ok")
                        .c(username)
                        .a());

            }
        }
    };

    /**
     * Sends a purchase to the server and handles its reply. Purchase fields are copied into final
     * locals first so the worker thread and UI runnables can capture them. Replies: "1" consumes
     * the purchase, dismisses the dialog, shows success and finishes; "2" means the order belongs
     * to another username; "3" means refunded or cancelled; any other text is a verification
     * error; null only dismisses the dialog. Every non-"1" case re-enables the buy button after 2
     * seconds.
     */
    private void verifyPurchase(final Purchase purchase, boolean renewal) {

        CerberusHelper.log(this, "Verifying purchase.");

        final String nonce;

        // Renewal is true only from queryPurchases, where the field payload stands in for the
        // stored purchase's payload.
        if (renewal) {

            nonce = developerPayload;

        } else {

            nonce = purchase.developerPayload;

        }

        final String order = purchase.orderId;
        final String signature = purchase.signature;
        // The signed data is Base64-encoded so it can travel as one form field alongside the
        // signature.
        final String signeddata = Base64Util.encode(purchase.signedData.getBytes());
        final String status = Integer.toString(purchase.purchaseState);
        final String sku = purchase.sku;
        final String token = purchase.token;

        final OkHttpClient client = HttpClientProvider.createClient();

        // The network call runs off the main thread; all view and toast work goes back through
        // runOnUiThread.
        new Thread("c") {

            @Override
            public void run() {

                // Each null value is replaced by an empty string because FormBody.Builder.add
                // takes non-null values.
                FormBody body = new FormBody.Builder()
                        .add("username", username != null ? username : "")
                        .add("nonce", nonce != null ? nonce : "")
                        .add("order", order != null ? order : "")
                        .add("signature", signature != null ? signature : "")
                        .add("signeddata", signeddata != null ? signeddata : "")
                        .add("status", status != null ? status : "")
                        .add("sku", sku != null ? sku : "")
                        .add("token", token != null ? token : "")
                        .build();

                String result = CerberusHelper.postForm("https://www.antitheft-service.example/comm/us.php", body, client);

                if (result != null) {

                    if (result.equals("1")) {

                        UpgradePlan.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                try {

                                    // Exceptions from consume are caught so the success path still
                                    // dismisses the dialog, shows the toast and finishes.
                                    iabHelper.consume(purchase);

                                } catch (Exception e) {
                                }

                                if (progressFragment != null) {

                                    // dismissAllowingStateLoss avoids an exception if the activity
                                    // has saved its state before the reply arrives.
                                    progressFragment.dismissAllowingStateLoss();

                                }

                                CerberusHelper.log(UpgradePlan.this, "License activated.");

                                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_purchased), Toast.LENGTH_LONG).show();

                                // Closes the screen once the upgrade is confirmed.
                                finish();

                            }

                        });

                    } else {

                        if (result.equals("2")) {

                            UpgradePlan.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    if (progressFragment != null) {

                                        progressFragment.dismissAllowingStateLoss();

                                    }

                                    CerberusHelper.log(UpgradePlan.this, "Order associated to different username.");

                                    Toast.makeText(getApplicationContext(), "Order associated to different username. Please use a different payment method or a different Google account.", Toast.LENGTH_LONG).show();

                                }

                            });

                            // Sent from the worker thread; messageHandler was created with the
                            // activity on the main thread, so the button is re-enabled there.
                            Message msg = Message.obtain();
                            msg.what = 1;
                            messageHandler.sendMessageDelayed(msg, 2000);

                        } else {

                            if (result.equals("3")) {

                                UpgradePlan.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        if (progressFragment != null) {

                                            progressFragment.dismissAllowingStateLoss();

                                        }

                                        CerberusHelper.log(UpgradePlan.this, "Order refunded or cancelled.");

                                        Toast.makeText(getApplicationContext(), "Order refunded or cancelled. Please use a different payment method or a different Google account.", Toast.LENGTH_LONG).show();

                                    }

                                });

                                Message msg = Message.obtain();
                                msg.what = 1;
                                messageHandler.sendMessageDelayed(msg, 2000);

                            } else {

                                UpgradePlan.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        if (progressFragment != null) {

                                            progressFragment.dismissAllowingStateLoss();

                                        }

                                        CerberusHelper.log(UpgradePlan.this, "Error verifying purchase.");

                                        Toast.makeText(getApplicationContext(), "Error verifying purchase.", Toast.LENGTH_LONG).show();

                                    }

                                });

                                Message msg = Message.obtain();
                                msg.what = 1;
                                messageHandler.sendMessageDelayed(msg, 2000);

                            }

                        }

                    }

                } else {

                    // A null result gives no message to the user; only the dialog is closed and
                    // the button re-enabled.
                    UpgradePlan.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (progressFragment != null) {

                                progressFragment.dismissAllowingStateLoss();

                            }

                        }

                    });

                    Message msg = Message.obtain();
                    msg.what = 1;
                    messageHandler.sendMessageDelayed(msg, 2000);

                }

            }

        }.start();

    }

    // Verifies an already owned purchase of the selected plan
    private void queryPurchases() {

        // Queries the inventory synchronously and, if it holds a purchase of the current sku
        // field, shows the progress dialog and verifies it as a renewal. An IabException is logged
        // and treated the same as an empty inventory, so nothing is verified.
        CerberusHelper.log(this, "Querying purchases");

        Inventory inventory;

        try {

            inventory = iabHelper.queryInventory();

        } catch (IabException e) {

            CerberusHelper.log(this, "Exception: " + e.getMessage());

            inventory = null;

        }

        if (inventory != null) {

            // Returns null when the selected SKU is not owned, in which case nothing happens.
            Purchase purchase = inventory.getPurchase(sku);

            if (purchase != null) {

                FragmentManager fm = UpgradePlan.this.getFragmentManager();
                progressFragment = new ProgressDialogFragment();
                Bundle arg = new Bundle();
                arg.putString("msg", getResources().getString(R.string.purchase_verify));
                progressFragment.setArguments(arg);
                progressFragment.show(fm, "progressdialogfragment");

                // True makes verifyPurchase use the field developerPayload as the nonce.
                verifyPurchase(purchase, true);

            }

        }

    }

}
