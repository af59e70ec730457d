/* Stand-in for the Wear list view: a plain vertical list that shows one row per adapter item. */
package androidx.wear.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.j;

public class WearableRecyclerView extends LinearLayout {

    public WearableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEdgeItemsCenteringEnabled(boolean enabled) {
        setGravity(enabled ? Gravity.CENTER_VERTICAL : Gravity.TOP);
    }

    public void setLayoutManager(WearableLinearLayoutManager layoutManager) {
        setOrientation(VERTICAL);
    }

    /**
     * Binds every row up front as a plain child; RecyclerView binds only visible rows and recycles
     * them.
     */
    public <VH extends j.d0> void setAdapter(j.g<VH> adapter) {
        removeAllViews();
        for (int position = 0; position < adapter.a(); position++) {
            VH holder = adapter.b(this, 0);
            adapter.b(holder, position);
            addView(holder.itemView);
        }
    }
}
