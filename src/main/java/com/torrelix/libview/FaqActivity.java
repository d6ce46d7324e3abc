/*
 * Shows a list of questions whose answers expand beneath them. A subclass supplies a FaqSettings
 * through createSettings, and onCreate uses defaults when that returns null. onCreate then
 * inflates the layout and binds an inner adapter that pairs question i with answer i. When
 * animateGroups is set, a group-click listener takes over expanding and collapsing, using the
 * adapter's animations. It falls back to a plain expand or collapse when the header is off screen
 * or reaches the list's bottom edge. A non-null title is placed in the action bar.
 */
package com.torrelix.libview;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.lib.common.FaqSettings;
import app.lib.common.Ids;
import app.lib.common.Layouts;

import com.torrelix.libview.elements.AnimatedExpandableListView;

/**
 * Activity that lists questions whose answers expand below them, with optional expand animation, title and text colors.
 */
public abstract class FaqActivity extends AppCompatActivity {
    /**
     * Shared with FaqAdapter, which reads the question and answer colors from it each time it
     * builds a row.
     */
    public FaqSettings settings;
    public AnimatedExpandableListView faqList;

    /**
     * May return null, in which case onCreate substitutes a default FaqSettings.
     */
    public abstract FaqSettings createSettings();

    @Override
    public void onCreate(Bundle savedState) {
        // Settings are resolved first so that the adapter and the click listener below always see
        // a non-null object.
        settings = createSettings();

        if (settings == null) {
            settings = new FaqSettings();
        }

        super.onCreate(savedState);

        setContentView(Layouts.activity_faq);
        faqList = (AnimatedExpandableListView) findViewById(Ids.elvFaqs);
        // Questions and answers are both indexed by group position, so answers must hold at least
        // as many entries as questions.
        final FaqAdapter adapter = new FaqAdapter(this, settings.questions, settings.answers);

        faqList.setAdapter(adapter);

        // Without animateGroups, no listener is set and ExpandableListView's default click
        // toggling applies.
        if (settings.animateGroups) {
            faqList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                    if (faqList.isGroupExpanded(groupPosition)) {
                        // A flat position of -1 means the group header is not in the flattened
                        // list, and the visibility checks are skipped.
                        int flatPosition = faqList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
                        if (flatPosition != -1) {
                            // For example, a flat position of 7 with a first visible position of 4
                            // gives index 3, the fourth child view on screen.
                            int visibleIndex = flatPosition - faqList.getFirstVisiblePosition();
                            // header not on screen: collapse without animation
                            if (visibleIndex < 0 || visibleIndex >= faqList.getChildCount()) {
                                faqList.collapseGroup(groupPosition);
                                return true;
                            }
                            // header at or below the bottom edge: nothing to animate
                            if (faqList.getChildAt(visibleIndex).getBottom() >= faqList.getBottom()) {
                                faqList.collapseGroup(groupPosition);
                                return true;
                            }
                        }
                        // start the collapse animation at the first visible child of this group, if any
                        long firstVisiblePosition = faqList.getExpandableListPosition(faqList.getFirstVisiblePosition());
                        int firstChild = ExpandableListView.getPackedPositionChild(firstVisiblePosition);
                        int firstGroup = ExpandableListView.getPackedPositionGroup(firstVisiblePosition);
                        int startChild = firstChild != -1 && firstGroup == groupPosition ? firstChild : 0;
                        AnimatedExpandableListView.AnimatedAdapter.startCollapseAnimation(faqList.adapter, groupPosition, startChild);
                        // Refreshing the adapter redraws the list so the collapse animation
                        // starts; the adapter is then expected to finish the collapse.
                        faqList.adapter.notifyDataSetChanged();
                    }
                    else {
                        // The last group is expanded through ExpandableListView's own animate flag
                        // instead of the adapter's expand animation.
                        if (groupPosition == faqList.adapter.getGroupCount() - 1) {
                            faqList.expandGroup(groupPosition, true);
                        } else {
                            int flatPosition = faqList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
                            if (flatPosition != -1) {
                                int visibleIndex = flatPosition - faqList.getFirstVisiblePosition();
                                // header at or below the bottom edge: expand without animation
                                if (visibleIndex < faqList.getChildCount() && faqList.getChildAt(visibleIndex).getBottom() >= faqList.getBottom()) {
                                    // The group's pendingHeight is set to -1 before this plain
                                    // expand.
                                    faqList.adapter.getGroupInfo(groupPosition).pendingHeight = -1;
                                    faqList.expandGroup(groupPosition);
                                    return true;
                                }
                            }
                            // The animation runs from child 0, and expandGroup adds the group's
                            // child rows to the list.
                            AnimatedExpandableListView.AnimatedAdapter.startExpandAnimation(faqList.adapter, groupPosition, 0);
                            faqList.expandGroup(groupPosition);
                        }
                    }

                    // Every path returns true, which consumes the click so the default handler
                    // does not toggle the group a second time.
                    return true;
                }
            });
        }

        // With a null title, the action bar keeps its existing title.
        if (settings.title != null) {
            getSupportActionBar().setTitle(settings.title);
        }
    }

    /**
     * An inner (non-static) class, so it can read the activity's settings for colors.
     */
    public class FaqAdapter extends AnimatedExpandableListView.AnimatedAdapter {
        public String[] groupTitles;
        public String[] childTexts;
        public Context context;

        public FaqAdapter(Context context, String[] groupTitles, String[] childTexts) {
            super();

            this.context = context;
            this.groupTitles = groupTitles;
            this.childTexts = childTexts;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // childPosition is ignored; the answer for a group is looked up by groupPosition
            // alone.
            return childTexts[groupPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are the group index, which stays stable as long as the arrays are not reordered.
            return groupPosition;
        }

        @Override
        public View getChildContentView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            String childText = childTexts[groupPosition];

            // A recycled row is reused, and a layout is inflated only when there is none.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(Layouts.z_a_faq_list_item, null);
            }

            TextView txtListChild = (TextView) convertView.findViewById(Ids.tvFaqItem);

            txtListChild.setText(childText);

            // A color of 0 counts as unset, so the layout's own text color is kept.
            if (settings.answerColor != 0) {
                txtListChild.setTextColor(settings.answerColor);
            }

            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupTitles[groupPosition];
        }

        @Override
        public int getGroupCount() {
            // The group count comes only from the question array.
            return groupTitles.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String headerTitle = groupTitles[groupPosition];

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(Layouts.z_a_faq_list_group, null);
            }

            TextView lblListHeader = (TextView) convertView.findViewById(Ids.tvFaqHeader);

            lblListHeader.setText(headerTitle);

            if (settings.questionColor != 0) {
                lblListHeader.setTextColor(settings.questionColor);
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Answer rows are display-only and cannot be selected.
            return false;
        }
    }
}
