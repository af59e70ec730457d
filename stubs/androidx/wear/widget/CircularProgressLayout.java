/*
 * Stand-in for the Wear countdown layout (obfuscated names as the app uses them): a() starts the
 * countdown, and its listener is called once the total time is up, unless b() stopped it first.
 */
package androidx.wear.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws no progress ring, unlike the real layout. Only the timer is kept.
 */
public class CircularProgressLayout extends FrameLayout {

    public interface b_2 {
        void a(CircularProgressLayout layout);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long totalTime;
    private b_2 listener;
    private final Runnable timeUp = () -> listener.a(this);

    public CircularProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setOnTimerFinishedListener(b_2 listener) {
        this.listener = listener;
    }

    /** Starts the countdown. */
    public void a() {
        handler.removeCallbacks(timeUp);
        handler.postDelayed(timeUp, totalTime);
    }

    /** Stops the countdown. */
    public void b() {
        handler.removeCallbacks(timeUp);
    }
}
