/*
 * Robolectric tests of the four remote screens: find device, emergency, the auto-task rule list
 * and rule execution. The action screens are expected to show their text, wait four seconds on the
 * main looper, send one message to a chosen node and then start a confirmation whose result
 * finishes the screen. A tap on the progress view cancels the action instead. The rule list is
 * built from the "/autoTaskRulesList" item and hands the tapped rule's id and name to the
 * execution screen.
 */
package com.welvivex.cerberus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.r;
import com.google.android.gms.wearable.s;
import com.google.android.gms.wearable.x;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RemoteScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final x layer = x.a(app);

    /**
     * Builds the screen and runs it through create, start and resume, as Robolectric's setup()
     * does.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * Moves the main looper's clock forward, running the countdown's due tasks.
     */
    private static void pass(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The message of the confirmation the screen started; its result closes the screen. */
    private static String confirmation(Activity screen) {
        // Feeding RESULT_OK back to the screen must finish it; the message is read from
        // ConfirmationActivity.EXTRA_MESSAGE.
        Intent confirm = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(confirm, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        return confirm.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void findDeviceAsksTheNearbyPhoneToSoundItsAlarmAfterTheCountdown() {
        layer.connect(new s("phone", true, "cerberus_main_app"));
        // Both nodes carry "cerberus_main_app", but only "phone" has true as its second argument,
        // and only it must receive the message.
        layer.connect(new s("tablet", false, "cerberus_main_app"));
        Activity screen = open(RemoteFindDeviceActivity.class);
        assertEquals(app.getString(R.string.starting_alarm), text(screen, R.id.maintext));

        // After 3 seconds nothing has started; one more second completes the 4-second countdown,
        // and the first message for "phone" must then return "/wear/Alarm" from o().
        pass(3);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        pass(1);
        assertEquals("/wear/Alarm", layer.messages("phone").get(0).o());
        assertTrue(layer.messages("tablet").isEmpty());
        assertEquals(app.getString(R.string.action_started), confirmation(screen));
    }

    @Test
    public void emergencyGoesToTheLastPhoneWhenNoneIsNearby() {
        // Neither node has true as its second argument; as the test name says, the message goes to
        // "phone", the last node connected.
        layer.connect(new s("tablet", false, "cerberus_main_app"));
        layer.connect(new s("phone", false, "cerberus_main_app"));
        Activity screen = open(RemoteEmergencyActivity.class);
        pass(4);
        assertEquals("/wear/Emergency", layer.messages("phone").get(0).o());
        assertEquals(app.getString(R.string.action_started), confirmation(screen));
    }

    @Test
    public void aTapCancelsTheCountdownAndNothingIsSent() {
        layer.connect(new s("phone", true, "cerberus_main_app"));
        Activity screen = open(RemoteFindDeviceActivity.class);
        // A click on the progress view cancels: even after 5 seconds "phone" gets nothing, and the
        // confirmation reports the cancel.
        screen.findViewById(R.id.circular_progress).performClick();
        pass(5);
        assertTrue(layer.messages("phone").isEmpty());
        assertEquals(app.getString(R.string.action_canceled), confirmation(screen));
    }

    @Test
    public void withNoPhoneConnectedTheSendFails() {
        // The only node lacks the "cerberus_main_app" argument, so after the countdown the
        // confirmation shows action_error.
        layer.connect(new s("tablet", true));
        Activity screen = open(RemoteEmergencyActivity.class);
        pass(4);
        assertEquals(app.getString(R.string.action_error), confirmation(screen));
    }

    @Test
    public void rulesListShowsEachRuleAndOpensTheTappedOne() {
        // Rules are numbered from 1 under rule_name_N and rule_id_N, with the count in
        // rules_number; here two rules give two rows and hide noRuleText.
        layer.put("phone", "/autoTaskRulesList", new DataMap().a("rules_number", 2)
                .a("rule_name_1", "Home").a("rule_id_1", "11").a("rule_name_2", "Work").a("rule_id_2", "12"));
        Activity list = open(RemoteAutoTaskActivity.class);
        ViewGroup rows = list.findViewById(R.id.recycler_view);
        assertEquals(2, rows.getChildCount());
        assertEquals(View.GONE, list.findViewById(R.id.noRuleText).getVisibility());

        TextView work = (TextView) rows.getChildAt(1);
        assertEquals("Work", work.getText().toString());
        // Tapping the second row must start the execution screen with that rule's id "12" and name
        // "Work", and must close the list.
        work.performClick();
        Intent execution = shadowOf(list).getNextStartedActivity();
        assertEquals(RemoteAutoTaskExecutionActivity.class.getName(), execution.getComponent().getClassName());
        assertEquals("12", execution.getStringExtra("ruleId"));
        assertEquals("Work", execution.getStringExtra("ruleName"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void rulesListShowsTheEmptyTextWithoutRulesAndErrorWhenTheQueryFails() {
        // No rules item at all and a count of 0 both leave noRuleText visible; with
        // layer.unavailable set, the same view shows "ERROR".
        assertEquals(View.VISIBLE, open(RemoteAutoTaskActivity.class).findViewById(R.id.noRuleText).getVisibility());
        layer.put("phone", "/autoTaskRulesList", new DataMap().a("rules_number", 0));
        assertEquals(View.VISIBLE, open(RemoteAutoTaskActivity.class).findViewById(R.id.noRuleText).getVisibility());

        layer.unavailable = true;
        Activity list = open(RemoteAutoTaskActivity.class);
        assertEquals(View.VISIBLE, list.findViewById(R.id.noRuleText).getVisibility());
        assertEquals("ERROR", text(list, R.id.noRuleText));
    }

    @Test
    public void executionShowsTheRuleThenAsksThePhoneToRunIt() {
        layer.connect(new s("phone", true, "cerberus_main_app"));
        Intent intent = new Intent(app, RemoteAutoTaskExecutionActivity.class).putExtra("ruleId", "12").putExtra("ruleName", "Work");
        Activity screen = Robolectric.buildActivity(RemoteAutoTaskExecutionActivity.class, intent).setup().get();
        // Before the countdown ends, the screen shows the executing label and the rule name from
        // the intent's "ruleName" extra.
        assertEquals(app.getString(R.string.executing_autotask_rule), text(screen, R.id.autoTaskText));
        assertEquals("Work", text(screen, R.id.maintext));

        pass(4);
        r task = layer.messages("phone").get(0);
        assertEquals("/wear/Task", task.o());
        // The rule id travels as the message's bytes, so the bytes must turn back into the string
        // "12".
        assertEquals("12", new String(task.getData()));
        assertEquals(app.getString(R.string.action_started), confirmation(screen));
    }
}
