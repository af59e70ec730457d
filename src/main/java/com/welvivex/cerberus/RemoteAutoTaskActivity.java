/*
 * Shows a list of rules read from one shared data item and opens the execution screen for the rule
 * the user taps. onCreate runs an async query, and its result callback reads a rule count plus
 * numbered name and id keys into RuleItem objects, then installs a RuleAdapter over that list.
 * noRuleView is the fallback shown when no rules load or the query fails. Tapping a row starts
 * RemoteAutoTaskExecutionActivity with the rule's ruleId and ruleName extras and closes this list.
 */
package com.welvivex.cerberus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.j;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import c.a.a.a.f.a_2;
import c.a.a.a.f.b_2;
import c.a.a.a.f.d;

import com.google.android.gms.wearable.m;
import com.google.android.gms.wearable.o;
import com.google.android.gms.wearable.x;

import java.util.ArrayList;
import java.util.List;

public class RemoteAutoTaskActivity extends Activity {

    /**
     * Visible when the result holds no items or zero rules, or when the query fails; only on
     * failure is its text replaced.
     */
    private TextView    noRuleView;
    private WearableRecyclerView   ruleList;
    private RuleAdapter ruleAdapter;

    public class RuleItem {

        private String ruleName;
        private String ruleId;

        String getRuleId() {
            return ruleId;
        }

        void setRuleId(String ruleId  ) {
            this.ruleId = ruleId;
        }

        public String getRuleName() {
            return ruleName;
        }

        public void setRuleName(String ruleName) {
            this.ruleName = ruleName;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.remoteautotask);

        noRuleView = findViewById(R.id.noRuleText);

        ruleList = findViewById(R.id.recycler_view);
        // Aligns the first and last items on the list vertically centered on the screen.
        ruleList.setEdgeItemsCenteringEnabled(true);
        ruleList.setLayoutManager(new WearableLinearLayoutManager(this));

        // Filled only inside the result callback, after onCreate has returned, so the adapter is
        // built from the complete list.
        final List<RuleItem> ruleItemList = new ArrayList<>();

        // prepare query for rules list from phone
        Uri ruleUri = Uri.parse("wear://*/autoTaskRulesList");
        d<m> dataItemsTask =x.b(this).a(ruleUri);
        dataItemsTask.a(new b_2<m>() {
            @Override
            public void a(m dataItems) {
                if (dataItems.getCount() != 0) {
                    // Only the first item of the result is read, even if more are returned.
                    o rulesListData = o.a(dataItems.a(0));
                    // Keys are numbered from 1, so a rules_number of 2 reads rule_name_1,
                    // rule_id_1, rule_name_2 and rule_id_2; a count of 0 or less adds nothing and
                    // leaves noRuleView visible.
                    int ruleNumber = rulesListData.a().c("rules_number");
                    for (int i = 1; i <= ruleNumber; i++) {
                        RuleItem ruleItem = new RuleItem();
                        ruleItem.setRuleName(rulesListData.a().d("rule_name_" + i));
                        ruleItem.setRuleId(rulesListData.a().d("rule_id_" + i));
                        ruleItemList.add(ruleItem);
                    }
                    noRuleView.setVisibility(ruleItemList.size() > 0 ? View.GONE : View.VISIBLE);
                }
                else {
                    noRuleView.setVisibility(View.VISIBLE);
                }
                dataItems.b();
                // The adapter is set in both branches, so an empty result still gets an empty list
                // attached.
                ruleAdapter = new RuleAdapter(ruleItemList);
                ruleList.setAdapter(ruleAdapter);
            }
        });
        dataItemsTask.a(new a_2(){
            @Override
            public void a(Exception e) {
                // No adapter is installed on this path.
                noRuleView.setVisibility(View.VISIBLE);
                noRuleView.setText("ERROR");
            }
        });
    }

    public class RuleAdapter extends j.g<RuleAdapter.RuleViewHolder> {

        private List<RuleItem> rules;

        /**
         * Keeps the caller's list itself rather than a copy.
         */
        RuleAdapter(List<RuleItem> rules) {
            this.rules = rules;
        }

        @Override
        public RuleViewHolder b(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item, null);
            return new RuleViewHolder(itemView);
        }

        @Override
        public void b(RuleViewHolder holder, int position) {
            final RuleItem item = rules.get(position);
            holder.titleView.setText(item.getRuleName());
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // go to the detailed view
                    Intent executionIntent = new Intent(RemoteAutoTaskActivity.this, RemoteAutoTaskExecutionActivity.class);
                    executionIntent.putExtra("ruleId",item.getRuleId());
                    executionIntent.putExtra("ruleName",item.getRuleName());
                    startActivity(executionIntent);
                    // Finishing here means that leaving the execution screen does not return to
                    // this list.
                    finish();
                }
            });
        }

        @Override
        public int a() {
            // A null list counts as zero rows.
            return (rules != null) ? rules.size() : 0;
        }

        class RuleViewHolder extends j.d0 {

            View rowView;
            TextView titleView;

            RuleViewHolder(View itemView) {
                super(itemView);
                rowView = itemView;
                titleView = itemView.findViewById(R.id.title);
            }
        }
    }

}
