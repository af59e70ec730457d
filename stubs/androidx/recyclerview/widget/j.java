/* Stand-in for RecyclerView's adapter and view holder (obfuscated names as the app uses them). */
package androidx.recyclerview.widget;

import android.view.View;
import android.view.ViewGroup;

public class j {

    /** Adapter: makes, binds and counts the rows. */
    public abstract static class g<VH extends d0> {

        public abstract VH b(ViewGroup parent, int viewType);

        public abstract void b(VH holder, int position);

        public abstract int a();
    }

    /** View holder: one row's view. */
    public abstract static class d0 {

        public final View itemView;

        public d0(View itemView) {
            this.itemView = itemView;
        }
    }
}
