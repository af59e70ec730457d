/* Stand-in for the Wear list's layout manager: rows one under the other. */
package androidx.wear.widget;

import android.content.Context;

public class WearableLinearLayoutManager {

    public WearableLinearLayoutManager(Context context) {
    }
}
