package com.welvivex.cerberus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.View;
import android.widget.TextView;

import androidx.wear.widget.CircularProgressLayout;

import c.a.a.a.f.a_2;
import c.a.a.a.f.b_2;
import c.a.a.a.f.d;

import com.google.android.gms.wearable.c_2;
import com.google.android.gms.wearable.s;
import com.google.android.gms.wearable.x;

import java.util.Set;

/**
 * Waits through a 4 second cancelable countdown, then asks the phone to sound its find device
 * alarm.
 */
public class RemoteFindDeviceActivity extends Activity {

    private CircularProgressLayout progressLayout;

    private String pickNodeId(Set<s> connectedNodes) { //method for picking the phone id to connect with
        String bestNodeId = null;
        // Find a nearby node or pick one arbitrarily
        for (s node : connectedNodes) { //goes through the connected nodes
            // A nearby node is preferred; otherwise the last node iterated is used, and an empty
            // set returns null.
            if (node.n()) { //if a nearby node is found return its id
                return node.d();
            }
            bestNodeId = node.d();
        }
        return bestNodeId;
    }

    private void sendFindDevice() { //method for sending the find device alarm request
        // Attempt to find the id node that has the capability "cerberus_main_app" registered by the application
        // on the handset
        d<c_2> capabilityTask = x.a(this)
                .a("cerberus_main_app", 1);
        capabilityTask.a(new b_2<c_2>() {
                @Override
                public void a(c_2 capabilityInfo) { //creates the basic information for the phone capability
                    Set<s> connectedNodes = capabilityInfo.m(); //saves the connected nodes in the set
                    String nodeId = pickNodeId(connectedNodes); //picks the best node id out of the connected nodes

                    d<Integer> sendMessageTask =
                            x.b(getApplicationContext()).a(nodeId,"/wear/Alarm", null);

                    sendMessageTask.a(new b_2<Integer>() { //function for if phone send operation is successful
                        @Override
                        public void a(Integer result) {
                            //show to the user the confirmation for action
                            Intent intent = new Intent(RemoteFindDeviceActivity.this, ConfirmationActivity.class);
                            intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                                    ConfirmationActivity.SUCCESS_ANIMATION);
                            intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE,
                                    getString(R.string.action_started));
                            // Request code 1 makes onActivityResult close this screen after the
                            // confirmation.
                            startActivityForResult(intent, 1);
                        }
                    });
                    sendMessageTask.a(new a_2() { //function is operation has been canceled or error occured
                        @Override
                        public void a(Exception exception) {
                            //show to the user an error animation
                            Intent intent = new Intent(RemoteFindDeviceActivity.this, ConfirmationActivity.class);
                            intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                                    ConfirmationActivity.FAILURE_ANIMATION);
                            intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE,
                                    getString(R.string.action_error));
                            startActivityForResult(intent, 1);
                        }
                    });
                }
            });
        capabilityTask.a(new a_2() { //function is operation has been canceled or error occured
            @Override
            public void a(Exception exception) {
                Intent intent = new Intent(RemoteFindDeviceActivity.this, ConfirmationActivity.class);
                intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                        ConfirmationActivity.FAILURE_ANIMATION);
                intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE,
                        getString(R.string.action_error));
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every outcome, whether success, failure or cancel, uses code 1, so the screen always
        // closes after its confirmation.
        if (requestCode == 1) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.remoteaction);
        // creates the textview for the user to get information from
        TextView mainText   = findViewById(R.id.maintext);

        mainText.setText(R.string.starting_alarm);

        // establish initial state
        progressLayout = findViewById(R.id.circular_progress); //gets progress layout

        progressLayout.setOnClickListener(new View.OnClickListener() { //if progress is clicked by user
            @Override //cancels operation
            public void onClick(View v) {
                // The timer is stopped before confirming, so a cancel cannot still trigger the
                // alarm.
                progressLayout.b();
                Intent cancelIntent = new Intent(RemoteFindDeviceActivity.this, ConfirmationActivity.class);
                cancelIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                        ConfirmationActivity.FAILURE_ANIMATION);
                cancelIntent.putExtra(ConfirmationActivity.EXTRA_MESSAGE,
                        getString(R.string.action_canceled));
                startActivityForResult(cancelIntent, 1);
            }
        });

        progressLayout.setOnTimerFinishedListener(new CircularProgressLayout.b_2() { //if timer is finished
            @Override
            public void a(CircularProgressLayout layout) {
                sendFindDevice();
            }
        });
        // set total time and start animation
        progressLayout.setTotalTime(4000L);
        progressLayout.a();

    }


}
