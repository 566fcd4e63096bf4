/*
 * Static checks that tell a pull-to-refresh container whether a scrollable child sits at its top
 * or bottom edge, plus helpers that post a scroll to the end. Top checks work from the first
 * child's offset, net of padding, margins and item decoration insets. Bottom checks compare the
 * last visible position with the item count. When findRefreshParent finds an ancestor
 * BGAStickyNavLayout, they also compare screen coordinates, so only the part visible inside that
 * layout counts. RecyclerView checks fall back to canScrollVertically when a single item is at
 * least as tall as the list itself.
 */
package cn.bingoogolapple.refreshlayout.scroll;

import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;


import cn.bingoogolapple.refreshlayout.BGAStickyNavLayout;

import java.lang.reflect.Field;

/**
 * 描述:滚轮检查类
 */
public class ScrollChecker {

    /**
     * 检查是否顶部
     *
     * @return true是顶部
     */
    public static boolean isViewAtTop(View view) {
        // Only the view's own scroll offset is consulted. A null view counts as not at top.
        return view != null && view.getScrollY() == 0;
    }

    /**
     * 检查是否顶部
     *
     * @return true是顶部
     */
    public static boolean isListAtTop(AbsListView absListView) {
        if (absListView != null) {
            int top = 0;
            if (absListView.getChildCount() > 0) {
                // Offset of the first child's top from the content edge; for example a child at
                // top 8 with paddingTop 8 gives 0. An empty list keeps top at 0.
                top = absListView.getChildAt(0).getTop() - absListView.getPaddingTop();
            }
            // Both conditions are needed: position 0 shows the first item is attached, and top 0
            // shows it is not partly scrolled off.
            if (absListView.getFirstVisiblePosition() == 0 && top == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查是否顶部
     *
     * @return true是顶部
     */
    public static boolean isRecyclerAtTop(RecyclerView recyclerView) {
        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // Without a layout manager or without items there is nothing to scroll, so the list is
            // treated as already at the top.
            if (layoutManager == null) {
                return true;
            }
            if (layoutManager.getItemCount() == 0) {
                return true;
            }
            if (layoutManager instanceof LinearLayoutManager) {
                int top = 0;
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                if (recyclerView.getChildCount() > 0) {
                    View childAt = recyclerView.getChildAt(0);
                    // When the first child is at least as tall as the list, its top offset cannot
                    // tell whether it is scrolled, so the ability to scroll upward decides
                    // instead.
                    if (childAt != null && childAt.getMeasuredHeight() >= recyclerView.getMeasuredHeight()) {
                        // Below API level 14 the view's own scroll offset must also be zero or
                        // less.
                        if (Build.VERSION.SDK_INT < 14) {
                            return !ViewCompat.canScrollVertically(recyclerView, -1) && recyclerView.getScrollY() <= 0;
                        } else {
                            return !ViewCompat.canScrollVertically(recyclerView, -1);
                        }
                    } else {
                        childAt = recyclerView.getChildAt(0);
                        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) childAt.getLayoutParams();
                        // Top offset net of the item's top margin, its decoration inset and the
                        // list's top padding; e.g. child top 24, margin 8, inset 16 and padding 0
                        // give 0.
                        top = childAt.getTop() - layoutParams.topMargin - getDecorationTop(layoutParams) - recyclerView.getPaddingTop();
                    }
                }
                // findFirstCompletelyVisibleItemPosition gives -1 when no item is fully shown,
                // which also passes the < 1 test, so the zero top offset decides in that case.
                if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() < 1 && top == 0) {
                    return true;
                }
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                // Passing null lets the layout manager allocate an array with one entry per span.
                int[] firstVisibleItemPositions = staggeredGridLayoutManager.findFirstCompletelyVisibleItemPositions((int[]) null);
                // 只判断第一列
                if (firstVisibleItemPositions[0] < 1) {
                    // A value below 1 covers position 0 and -1, where no item in that span is
                    // fully visible.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the decoration inset that RecyclerView keeps in a non-public LayoutParams field by
     * reflection. Any failure is printed and yields 0, so the top calculation then ignores
     * decorations.
     */
    private static int getDecorationTop(RecyclerView.LayoutParams layoutParams) {
        try {
            // 通过反射读取LayoutParams中的Rect成员变量
            Field field = RecyclerView.LayoutParams.class.getDeclaredField("mDecorInsets");
            field.setAccessible(true);
            Rect decorInsets = (Rect) field.get(layoutParams);
            return decorInsets.top;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 检查是否顶部
     *
     * @return true是顶部
     */
    public static boolean isRefreshParentAtTop(BGAStickyNavLayout refreshParent) {
        // At top only when the sticky layout itself is unscrolled and it reports its content view
        // at the top.
        return isViewAtTop((View) refreshParent) && refreshParent.isContentViewToTop();
    }

    /**
     * 检查是否底部
     *
     * @return true是底部
     */
    public static boolean isWebViewAtBottom(WebView webView) {
        // The scaled content height is floored, since a fractional scale leaves it slightly above
        // the furthest whole-pixel scroll position.
        return webView != null && (webView.getScrollY() + webView.getMeasuredHeight()) >= Math.floor(webView.getContentHeight() * webView.getScale());
    }

    /**
     * 检查是否底部
     *
     * @return true是底部
     */
    public static boolean isScrollViewAtBottom(ScrollView scrollView) {
        // Visible content height is the measured height minus both vertical paddings, and the
        // match must be exact; e.g. scrollY 400 + height 900 - 20 - 20 equals a 1260 px child.
        return scrollView != null && scrollView.getScrollY() + scrollView.getMeasuredHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom() == scrollView.getChildAt(0).getMeasuredHeight();
    }

    /**
     * 检查是否底部
     *
     * @return true是底部
     */
    public static boolean isListAtBottom(AbsListView absListView) {
        // Needs an adapter, at least one attached child and the last adapter position on screen
        // before any geometry is compared.
        if (absListView != null && absListView.getAdapter() != null && absListView.getChildCount() > 0 && absListView.getLastVisiblePosition() == (absListView.getAdapter().getCount() - 1)) {
            View lastChildView = absListView.getChildAt(absListView.getChildCount() - 1);
            BGAStickyNavLayout refreshParent = findRefreshParent(absListView);
            if (refreshParent != null) {
                // refreshParent在屏幕中的边界值
                int[] location = new int[2];
                // One two-element array holds first the child's and then the parent's screen
                // location; index 1 is the y coordinate.
                lastChildView.getLocationOnScreen(location);
                int listViewBottom = location[1] + lastChildView.getMeasuredHeight();
                refreshParent.getLocationOnScreen(location);
                int refreshParentBottom = location[1] + refreshParent.getMeasuredHeight();
                // The list's bottom padding is added, so the padding below the last item must also
                // fit inside the parent; e.g. item bottom 1800, padding 40 and parent bottom 1840
                // pass.
                if (listViewBottom + absListView.getPaddingBottom() <= refreshParentBottom) {
                    return true;
                }
            } else {
                // Without a sticky parent, the last child must end within the list's own measured
                // height.
                return lastChildView.getBottom() <= absListView.getMeasuredHeight();
            }
        }
        return false;
    }

    /**
     * 检查是否底部
     *
     * @return true是底部
     */
    public static boolean isRecyclerAtBottom(RecyclerView recyclerView) {
        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // Unlike the top check, having no layout manager or no items counts as not at bottom.
            if (layoutManager == null) {
                return false;
            }
            if (layoutManager.getItemCount() == 0) {
                return false;
            }
            if (layoutManager instanceof LinearLayoutManager) {
                // getChildAt gives null when no children are attached, which takes the first
                // branch.
                View lastChildView = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                if (lastChildView == null || lastChildView.getMeasuredHeight() < recyclerView.getMeasuredHeight()) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    // The last item must be completely visible; otherwise control falls through to
                    // return false.
                    if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == linearLayoutManager.getItemCount() - 1) {
                        BGAStickyNavLayout refreshParent = findRefreshParent(recyclerView);
                        if (refreshParent != null) {
                            View bottomChildView = linearLayoutManager.findViewByPosition(linearLayoutManager.findLastCompletelyVisibleItemPosition());
                            // If no view is bound at that position, the position check alone is
                            // taken as enough.
                            if (bottomChildView == null) {
                                return true;
                            }
                            // refreshParent在屏幕中的边界值
                            int[] location = new int[2];
                            bottomChildView.getLocationOnScreen(location);
                            int listViewBottom = location[1] + bottomChildView.getMeasuredHeight();
                            refreshParent.getLocationOnScreen(location);
                            int refreshParentBottom = location[1] + refreshParent.getMeasuredHeight();
                            // The fully visible last item must also end on screen at or above the
                            // sticky parent's bottom edge.
                            return listViewBottom <= refreshParentBottom;
                        } else {
                            return true;
                        }
                    }
                } else {
                    // A last child at least as tall as the list is judged by whether the list can
                    // still scroll downward.
                    if (Build.VERSION.SDK_INT < 14) {
                        return !ViewCompat.canScrollVertically(recyclerView, 1) && recyclerView.getScrollY() >= 0;
                    } else {
                        return !ViewCompat.canScrollVertically(recyclerView, 1);
                    }
                }
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                int[] lastVisibleItemPositions = staggeredGridLayoutManager.findLastCompletelyVisibleItemPositions((int[]) null);
                int lastPosition = staggeredGridLayoutManager.getItemCount() - 1;
                // 由于是交错的网格布局，因此需要将所有的列都判断一遍，只要有一项满足，则可以上拉加载更多
                for (int index : lastVisibleItemPositions) {
                    // e.g. with 20 items and 3 spans whose last fully visible positions are {17,
                    // 19, 18}, the second span matches 19.
                    if (index == lastPosition) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 滚动到底部
     */
    public static void scrollToBottom(final ScrollView scrollView) {
        if (scrollView != null) {
            // Posting runs the scroll later from the view's message queue instead of inside the
            // caller's current pass.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * 滚动到底部
     */
    public static void scrollListToBottom(final AbsListView absListView) {
        if (absListView != null && absListView.getAdapter() != null && absListView.getAdapter().getCount() > 0) {
            absListView.post(new Runnable() {
                @Override
                public void run() {
                    // The count is read again when the runnable runs, so items added in between
                    // are included.
                    absListView.setSelection(absListView.getAdapter().getCount() - 1);
                }
            });
        }
    }

    /**
     * 滚动到底部
     */
    public static void scrollRecyclerToBottom(final RecyclerView recyclerView) {
        if (recyclerView != null && recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() > 0) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // Scrolls smoothly to the last index, read at run time.
                    recyclerView.smoothScrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
                }
            });
        }
    }

    /**
     * Walks up every ancestor and returns the nearest BGAStickyNavLayout, or null once the root is passed.
     */
    public static BGAStickyNavLayout findRefreshParent(View view) {
        // The view must be non-null; the walk starts at its parent, so the view itself is never
        // returned.
        ViewParent viewParent = view.getParent();
        while (true) {
            if (viewParent == null) break;
            if (viewParent instanceof BGAStickyNavLayout) {
                return (BGAStickyNavLayout) viewParent;
            }
            viewParent = viewParent.getParent();
        }
        return null;
    }
}
