package com.torrelix.libview.elements;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

/**
 * ExpandableListView whose answer rows can grow open and shrink shut. Its adapter must be an
 * AnimatedAdapter: while a group animates, its content row is shown inside a row whose height runs
 * between 0 and the content's full height.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    /** Length of one expand or collapse animation in milliseconds. */
    public static final int ANIMATION_DURATION = 300;

    public AnimatedAdapter adapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Takes an AnimatedAdapter only. */
    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = (AnimatedAdapter) adapter;
        this.adapter.listView = this;
    }

    /** Animation state of one group. */
    public static class GroupInfo {
        public boolean animating;
        public boolean expanding;
        public int firstChildPosition;
        /**
         * Height of the animated row, kept after an expand so a collapse starts from it; -1 when
         * unknown, and a collapse then measures the content.
         */
        public int pendingHeight = -1;
        Animator animator;
        View row;
    }

    /**
     * Adapter whose groups hold one content row each (getChildContentView). startExpandAnimation
     * and startCollapseAnimation mark a group; its next layout runs the animation.
     */
    public static abstract class AnimatedAdapter extends BaseExpandableListAdapter {
        private final SparseArray<GroupInfo> groupInfos = new SparseArray<GroupInfo>();
        AnimatedExpandableListView listView;

        /** The content row of a group, which getChildView wraps while the group animates. */
        public abstract View getChildContentView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent);

        public GroupInfo getGroupInfo(int groupPosition) {
            GroupInfo info = groupInfos.get(groupPosition);
            if (info == null) {
                info = new GroupInfo();
                groupInfos.put(groupPosition, info);
            }
            return info;
        }

        /** Grows the group open from firstChildPosition; the caller then expands the group. */
        public static void startExpandAnimation(AnimatedAdapter adapter, int groupPosition, int firstChildPosition) {
            adapter.mark(groupPosition, firstChildPosition, true);
        }

        /** Shrinks the group shut from firstChildPosition and collapses it at the end. */
        public static void startCollapseAnimation(AnimatedAdapter adapter, int groupPosition, int firstChildPosition) {
            adapter.mark(groupPosition, firstChildPosition, false);
        }

        private void mark(int groupPosition, int firstChildPosition, boolean expanding) {
            GroupInfo info = getGroupInfo(groupPosition);
            // a running animation stops where it is; the new one starts from pendingHeight
            Animator running = info.animator;
            info.animator = null;
            if (running != null) running.cancel();
            info.animating = true;
            info.expanding = expanding;
            info.firstChildPosition = firstChildPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // one content row per group; while animating, rows stop at the animated one
            GroupInfo info = getGroupInfo(groupPosition);
            return info.animating ? info.firstChildPosition + 1 : 1;
        }

        @Override
        public int getChildTypeCount() {
            return 2;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return isAnimatedRow(groupPosition, childPosition) ? 0 : 1;
        }

        private boolean isAnimatedRow(int groupPosition, int childPosition) {
            GroupInfo info = getGroupInfo(groupPosition);
            return info.animating && childPosition == info.firstChildPosition;
        }

        @Override
        public final View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            if (!isAnimatedRow(groupPosition, childPosition)) {
                return getChildContentView(groupPosition, childPosition, isLastChild, convertView, parent);
            }
            final GroupInfo info = getGroupInfo(groupPosition);
            AnimatedRow row = convertView instanceof AnimatedRow ? (AnimatedRow) convertView
                    : new AnimatedRow(parent.getContext());
            View old = row.getChildCount() > 0 ? row.getChildAt(0) : null;
            View content = getChildContentView(groupPosition, childPosition, isLastChild, old, row);
            if (content != old) {
                row.removeAllViews();
                row.addView(content);
            }
            row.info = info;
            info.row = row;
            if (info.animator == null) {
                int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
                content.measure(View.MeasureSpec.makeMeasureSpec(Math.max(width, 0),
                                width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int fullHeight = content.getMeasuredHeight();
                int from = info.expanding ? 0 : (info.pendingHeight == -1 ? fullHeight : info.pendingHeight);
                info.pendingHeight = from;
                final ValueAnimator animator = ValueAnimator.ofInt(from, info.expanding ? fullHeight : 0);
                animator.setDuration(ANIMATION_DURATION);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        info.pendingHeight = (Integer) animation.getAnimatedValue();
                        info.row.requestLayout();
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // a cancelled animation was replaced by a new one
                        if (info.animator != animator) return;
                        info.animator = null;
                        info.row = null;
                        info.animating = false;
                        if (!info.expanding) {
                            info.pendingHeight = -1;
                            listView.collapseGroup(groupPosition);
                        }
                        notifyDataSetChanged();
                    }
                });
                info.animator = animator;
                animator.start();
            }
            return row;
        }
    }

    /** A row as tall as its group's pendingHeight, clipping its content. */
    static class AnimatedRow extends FrameLayout {
        GroupInfo info;

        AnimatedRow(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(getMeasuredWidth(), Math.max(info.pendingHeight, 0));
        }
    }
}
