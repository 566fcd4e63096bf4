/*
 * Draws a copy of a header row pinned to the top of a RecyclerView whenever the first or second
 * attached child is a header, and makes that drawn copy respond to taps. One holder is created
 * through the StickyHeaderAdapter and reused; it is rebound, measured and laid out again only when
 * the adapter reports a different header id. Each frame, onDrawOver binds the holder for the first
 * child's position. It shifts the header up by getHeaderOffset so the next non-header row pushes
 * it off, then records headerRect and headerVisible. StickyHeaderTouchListener feeds single taps
 * to handleTap, which hit-tests against that recorded rectangle, so taps only work after at least
 * one draw.
 */
package com.obromex.ubi.adapters.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * An item decoration that draws sticky list headers.
 */
public class StickyHeaderDecoration<T extends RecyclerView.ViewHolder> extends RecyclerView.ItemDecoration {

    /**
     * Answers which positions are headers, gives header ids, and creates and binds the single
     * header holder.
     */
    private final StickyHeaderAdapter<T> adapter;

    /**
     * Long.MIN_VALUE means nothing is bound yet, so the first getHeaderHolder call binds unless
     * the adapter itself returns that id.
     */
    private long headerId = Long.MIN_VALUE;
    private T headerHolder;
    /**
     * headerTop and headerLeft hold the header's top and left margins from the last bind and are
     * added to the draw translation.
     */
    private int headerTop;
    private int headerLeft;
    /**
     * Set by onDrawOver each frame; handleTap ignores taps while this is false, even though
     * headerRect keeps its old value.
     */
    private boolean headerVisible;

    /**
     * Reused across frames so drawing allocates no Rect.
     */
    private final Rect clipBounds = new Rect();
    /**
     * Area the header occupied in the last draw, in RecyclerView coordinates, used for tap
     * hit-testing.
     */
    private final Rect headerRect = new Rect();

    public StickyHeaderDecoration(StickyHeaderAdapter<T> adapter) {
        this.adapter = adapter;
    }

    /**
     * Forces a rebind on the next draw even when the header id has not changed, for example after
     * the header's data changed under the same id.
     */
    public void resetHeaderId() {
        headerId = Long.MIN_VALUE;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }

    @Override
    public void onDrawOver(final Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Looks at the first two attached children; a position of -1 means the child has no
        // adapter position, and it is treated as not a header.
        final int leftChildPosition = parent.getChildAdapterPosition(parent.getChildAt(0));
        final int rightChildPosition = parent.getChildAdapterPosition(parent.getChildAt(1));
        boolean leftHeader = leftChildPosition != -1 && adapter.isHeader(leftChildPosition);
        boolean rightHeader = rightChildPosition != -1 && adapter.isHeader(rightChildPosition);
        if (!leftHeader && !rightHeader) {
            headerVisible = false;
            return;
        }

        // using the left most child as header
        final T headerHolder = getHeaderHolder(parent, leftChildPosition);
        final View header = headerHolder.itemView;

        canvas.save();
        final int offset = this.getHeaderOffset(parent);
        // Places the header at the padding plus its margins, moved up by the (zero or negative)
        // offset.
        canvas.translate(parent.getPaddingLeft() + headerLeft, parent.getPaddingTop() + headerTop + offset);
        // When pushed up, clips away everything above the header's resting top: with offset -20
        // the header is drawn 20px higher and its top 20px is hidden.
        if (offset < 0) {
            canvas.getClipBounds(clipBounds);
            clipBounds.top = -offset;
            canvas.clipRect(clipBounds);
        }
        header.draw(canvas);
        canvas.restore();
        // The hit area shrinks by the offset, e.g. a 60px header with offset -20 accepts taps only
        // in its visible bottom 40px.
        headerRect.set(parent.getPaddingLeft(), parent.getPaddingTop(),
                parent.getPaddingLeft() + headerHolder.itemView.getWidth(),
                parent.getPaddingTop() + headerHolder.itemView.getHeight() + offset);
        headerVisible = true;
    }

    /**
     * Creates the holder on first use and rebinds only when the id at headerPosition differs from
     * the last bound id, so scrolling within one section costs no rebinding.
     */
    private T getHeaderHolder(RecyclerView parent, int headerPosition) {
        if (headerHolder == null) {
            headerHolder = adapter.createHeaderHolder(parent);
        }
        final long headerId = adapter.getHeaderId(headerPosition);
        if (headerId != this.headerId) {
            bindHeader(parent, headerPosition);
            this.headerId = headerId;
        }
        return headerHolder;
    }

    /**
     * The header view is measured and laid out here because the decoration draws it directly; it
     * must run before the first draw of a newly bound header.
     */
    private void bindHeader(RecyclerView parent, int headerPosition) {
        adapter.bindHeader(headerHolder, headerPosition);
        final View header = headerHolder.itemView;
        // Width is forced to the RecyclerView's width; the unspecified height lets the header take
        // the height it asks for.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        final ViewGroup.LayoutParams layoutParams = header.getLayoutParams();

        int marginHorizontal = 0;
        int marginVertical = 0;
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            headerLeft = marginLayoutParams.leftMargin;
            marginHorizontal = headerLeft + marginLayoutParams.rightMargin;
            headerTop = marginLayoutParams.topMargin;
            marginVertical = headerTop + marginLayoutParams.bottomMargin;
        } else {
            headerLeft = 0;
            headerTop = 0;
        }

        // Subtracts padding and margins from the parent's spec and applies the header's own width
        // and height params; e.g. width 1080, padding 16+16 and margins 8+8 give a MATCH_PARENT
        // header exactly 1032px.
        final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight() + marginHorizontal, layoutParams.width);
        final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom() + marginVertical, layoutParams.height);

        header.measure(childWidthSpec, childHeightSpec);
        // Laid out at the origin; its on-screen position comes only from the canvas translation in
        // onDrawOver.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    // the first following child without a header pushes the sticky header up
    private int getHeaderOffset(RecyclerView parent) {
        int offset = 0;
        int childCount = parent.getChildCount();
        // Starts at index 1 because child 0 is the row under the header. Only the first non-header
        // child counts: with a 60px header and that child's top at 45, the offset is -15; at 100
        // it stays 0. With no such child it is 0.
        for (int index = 1; index < childCount; ++index) {
            View child = parent.getChildAt(index);
            int pos = parent.getChildAdapterPosition(child);
            if (pos != -1 && !adapter.isHeader(pos)) {
                offset = Math.min(child.getTop() - headerHolder.itemView.getHeight(), 0);
                break;
            }
        }
        return offset;
    }

    /**
     * Consumes the tap only when the header was drawn in the last frame and the point lies inside
     * headerRect; the rectangle's corner is passed as the origin for the nested hit test.
     */
    private boolean handleTap(MotionEvent ev) {
        if (headerHolder != null && headerVisible && headerRect.contains((int) ev.getX(), (int) ev.getY())) {
            dispatchTapToView(headerHolder.itemView, ev.getX(), ev.getY(), headerRect.left, headerRect.top);
            return true;
        }
        return false;
    }

    /**
     * Depth-first, trying children before the parent so the innermost view under the tap gets
     * performClick; each level adds its parent's left and top to the origin. Edges are exclusive,
     * and it returns true only if performClick reported handling the click.
     */
    private boolean dispatchTapToView(View v, float tapX, float tapY, float x, float y) {
        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            for (int i = 0, n = vg.getChildCount(); i < n; ++i) {
                final View child = vg.getChildAt(i);
                if (dispatchTapToView(child, tapX, tapY, x + vg.getLeft(), y + vg.getTop())) {
                    return true;
                }
            }
        }

        return x + v.getLeft() < tapX && x + v.getLeft() + v.getWidth() > tapX
                && y + v.getTop() < tapY && y + v.getTop() + v.getHeight() > tapY
                && v.performClick();
    }

    /**
     * isHeader is queried for the first two children and in the offset scan; getHeaderId decides
     * when the holder is rebound.
     */
    public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {
        boolean isHeader(int position);

        long getHeaderId(int position);

        T createHeaderHolder(ViewGroup parent);

        void bindHeader(T holder, int position);
    }

    /**
     * Intercepts a gesture only when the GestureDetector reports it consumed, which happens when a
     * single tap lands on the drawn header; all other touches pass through to the list.
     */
    public static class StickyHeaderTouchListener implements RecyclerView.OnItemTouchListener {

        private final GestureDetector detector;
        private final StickyHeaderDecoration<?> decorator;

        public StickyHeaderTouchListener(Context context, StickyHeaderDecoration<?> decorator) {
            this.decorator = decorator;
            detector = new GestureDetector(context, new TapGestureListener());
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return detector.onTouchEvent(e);
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapUp(MotionEvent ev) {
                return decorator.handleTap(ev);
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Double taps are left unhandled, so they are not consumed by this listener.
                return false;
            }
        }
    }
}
