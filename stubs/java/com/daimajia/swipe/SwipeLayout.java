/*
 * Stand-in for AndroidSwipeLayout's SwipeLayout (com.daimajia.swipe), which no served registry
 * holds. A row whose last child is the surface and whose other children lie under it; a
 * horizontal drag slides the surface aside to show the child bound to that edge.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike AndroidSwipeLayout, this stub does not move the surface with the finger or animate it. It
 * only shifts it at once when the finger lifts. Top and Bottom edges leave the surface in place,
 * and listeners hear only onOpen, never the start, update or close callbacks.
 */
public class SwipeLayout extends FrameLayout {

    public enum DragEdge { Left, Top, Right, Bottom }

    /**
     * AndroidSwipeLayout also has a Middle status for a half-open row, which this stub never
     * reports.
     */
    public enum Status { Close, Open }

    public interface SwipeListener {
        void onOpen(SwipeLayout layout);
    }

    private final Map<DragEdge, View> dragEdges = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private boolean swipeEnabled = true;
    private DragEdge openEdge;
    private float downX;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addDrag(DragEdge edge, View child) {
        dragEdges.put(edge, child);
        updateBottomViews();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled) close();
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** Without addDrag, the first child under the surface is shown by a drag towards the left. */
    private Map<DragEdge, View> edges() {
        if (dragEdges.isEmpty() && getChildCount() > 1) dragEdges.put(DragEdge.Right, getChildAt(0));
        return dragEdges;
    }

    public Status getOpenStatus() {
        return openEdge == null ? Status.Close : Status.Open;
    }

    public DragEdge getDragEdge() {
        return openEdge;
    }

    public void open(DragEdge edge) {
        View bottom = edges().get(edge);
        View surface = getSurfaceView();
        if (bottom == null || surface == null || !swipeEnabled) return;
        openEdge = edge;
        updateBottomViews();
        int width = bottom.getWidth();
        surface.setTranslationX(edge == DragEdge.Right ? -width : edge == DragEdge.Left ? width : 0);
        for (SwipeListener l : new ArrayList<>(listeners)) l.onOpen(this);
    }

    public void open() {
        if (!edges().isEmpty()) open(edges().keySet().iterator().next());
    }

    public void close() {
        openEdge = null;
        View surface = getSurfaceView();
        if (surface != null) surface.setTranslationX(0);
        updateBottomViews();
    }

    /** Only the surface and the child bound to the open edge are shown. */
    private void updateBottomViews() {
        View shown = openEdge == null ? null : dragEdges.get(openEdge);
        for (int i = 0; i < getChildCount() - 1; i++) {
            getChildAt(i).setVisibility(getChildAt(i) == shown ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateBottomViews();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = Math.abs(ev.getX() - downX) > touchSlop;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) <= touchSlop) return super.onTouchEvent(ev);
                if (openEdge != null) close();
                else open(dx < 0 ? DragEdge.Right : DragEdge.Left);
                return true;
            default:
                return true;
        }
    }
}
