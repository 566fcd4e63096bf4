/*
 * Lets the user pick one item by scrolling a vertical list. setItems builds one row view per item,
 * plus `offset` padding rows at each end, through OnGetView. onMeasure sizes the wheel to
 * 2*offset+1 rows, using the first row's height for every row, so a scroll of k*itemHeight shows
 * item k in the middle. When a touch ends, snapCheck polls every 50 ms until scrolling stops; snap
 * then rounds to the nearest row, scrolls there and notifies the listener only if the index
 * changed. setOffset and setOnGetView must be called before setItems, since both are read while
 * the rows are built.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel: shows the selected row with `offset` rows above and below it (padding
 * rows at both ends reach the row factory as null items). After a scroll it snaps to the nearest
 * row and reports that row's index and item.
 */
public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onItemSelected(int selectedIndex, Object item);
    }

    public interface OnGetView {
        View getView(Object item);
    }

    private final LinearLayout rows;
    private final List<Object> items = new ArrayList<>();
    private OnGetView onGetView;
    private OnWheelViewListener onWheelViewListener;
    private int offset = 1;
    private int selectedIndex = 0;
    private int itemHeight = 0;
    private int lastScrollY = -1;

    /**
     * Treats the scroll as stopped once scrollY is the same after a 50 ms wait. While the view is
     * still moving, it records the new position and reposts itself.
     */
    private final Runnable snapCheck = new Runnable() {
        @Override
        public void run() {
            if (getScrollY() != lastScrollY) {
                lastScrollY = getScrollY();
                postDelayed(this, 50);
            } else {
                snap();
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setOnGetView(OnGetView onGetView) {
        this.onGetView = onGetView;
    }

    public void setItems(List<?> newItems) {
        items.clear();
        items.addAll(newItems);
        rows.removeAllViews();
        // With offset 1 and 3 items, i runs from -1 to 3, giving 5 rows: null, items 0 to 2, then
        // null. Row k+offset therefore holds item k.
        for (int i = -offset; i < items.size() + offset; i++) {
            rows.addView(onGetView.getView(i >= 0 && i < items.size() ? items.get(i) : null));
        }
        // Clamps a selection left over from a longer list to the last item; an empty list gives
        // index 0.
        if (selectedIndex >= items.size()) selectedIndex = Math.max(items.size() - 1, 0);
        setSeletion(selectedIndex);
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        onWheelViewListener = listener;
    }

    public OnWheelViewListener getOnWheelViewListener() {
        return onWheelViewListener;
    }

    public int getSeletedIndex() {
        return selectedIndex;
    }

    public void setSeletion(int position) {
        selectedIndex = position;
        // The scroll is posted, not run now, so it uses itemHeight as it stands when the message
        // runs. While itemHeight is still 0, this scrolls to the top.
        post(() -> scrollTo(0, selectedIndex * itemHeight));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without rows, the parent's height spec is kept. Otherwise the first row is measured with
        // no height limit. For example, 40 px rows with offset 1 give an exact height of 120 px.
        if (rows.getChildCount() > 0) {
            View first = rows.getChildAt(0);
            first.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = first.getMeasuredHeight();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Snapping starts only once the finger lifts or the gesture is cancelled, so a drag in
        // progress is never pulled to a row.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            lastScrollY = getScrollY();
            postDelayed(snapCheck, 50);
        }
        return super.onTouchEvent(event);
    }

    private void snap() {
        // Guards the division and the items.get call below.
        if (itemHeight == 0 || items.isEmpty()) return;
        // For example, scrollY 130 with 40 px rows gives 3.25, which rounds to 3. The min call
        // maps a scroll into the bottom padding rows onto the last item.
        int index = Math.min(Math.round(getScrollY() / (float) itemHeight), items.size() - 1);
        smoothScrollTo(0, index * itemHeight);
        if (index != selectedIndex) {
            selectedIndex = index;
            if (onWheelViewListener != null) onWheelViewListener.onItemSelected(index, items.get(index));
        }
    }
}
