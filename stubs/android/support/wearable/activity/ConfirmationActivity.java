/* Stand-in for the Wear confirmation screen: shows its message, green on success and red on failure, then finishes after a second. */
package android.support.wearable.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {

    public static final String EXTRA_MESSAGE = "android.support.wearable.activity.extra.MESSAGE";
    public static final String EXTRA_ANIMATION_TYPE = "android.support.wearable.activity.extra.ANIMATION_TYPE";
    public static final int SUCCESS_ANIMATION = 1;
    public static final int FAILURE_ANIMATION = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        message.setGravity(Gravity.CENTER);
        message.setTextColor(Color.WHITE);
        boolean failure = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION) == FAILURE_ANIMATION;
        message.setBackgroundColor(failure ? 0xFFC62828 : 0xFF2E7D32);
        // Shows only the message on a coloured background, where the Wear library's screen plays
        // an animation.
        setContentView(message);
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 1000);
    }
}
