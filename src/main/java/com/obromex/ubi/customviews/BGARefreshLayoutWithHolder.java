/*
 * A pull-to-refresh layout that installs a spinner-only header holder and tracks whether a refresh
 * or load-more is running. It can also paint itself with a center-cropped copy of an image from
 * the image loader's disk cache. The XML constructor reads the holder type, the dark flag and the
 * background mode from styled attributes. Mode 0 falls back to a light gray color, and mode 1
 * re-crops the image on every measure. endRefreshing also reapplies the cropped background and
 * clears the in-progress flag.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.selective.drive.R;

import java.io.File;

public class BGARefreshLayoutWithHolder extends cn.bingoogolapple.refreshlayout.BGARefreshLayout {
    /**
     * This is the last crop ratio applied. It starts at 0, so the first positive ratio always
     * triggers a crop, and later measures with the same ratio skip the work.
     */
    private float lastAspectRatio = 0;
    private int backgroundMode;
    /**
     * The bitmap is decoded once from the disk cache and kept, and cropped copies are made from it
     * whenever the ratio changes.
     */
    private Bitmap backgroundBitmap;
    /**
     * beginRefreshing and beginLoadingMore set this flag, and only endRefreshing clears it.
     */
    private boolean refreshing;

    public BGARefreshLayoutWithHolder(Context context) {
        super(context);
        // The code-only constructor always uses a light-style holder and leaves backgroundMode at
        // 0 without setting a color.
        BGARefreshLayoutWithHolder.BaseHeaderHolder progressHeaderHolder = new BGARefreshLayoutWithHolder.ProgressHeaderHolder(getContext(), false);
        setRefreshViewHolder(progressHeaderHolder);
        refreshing = false;
    }

    public BGARefreshLayoutWithHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BGARefreshLayoutWithHolder);

        // Both branches build the same holder. Attribute 1 supplies the dark flag, which also
        // decides whether a load-more footer view exists.
        int headerHolder = typedArray.getInt(3, 0);
        if (headerHolder == 0) {
            BGARefreshLayoutWithHolder.ProgressHeaderHolder progressHeaderHolder = new BGARefreshLayoutWithHolder.ProgressHeaderHolder(getContext(), typedArray.getBoolean(1, false));
            setRefreshViewHolder(progressHeaderHolder);
        } else {
            BGARefreshLayoutWithHolder.ProgressHeaderHolder progressHeaderHolder = new BGARefreshLayoutWithHolder.ProgressHeaderHolder(getContext(), typedArray.getBoolean(1, false));
            setRefreshViewHolder(progressHeaderHolder);
        }

        backgroundMode = typedArray.getInt(0, 0);
        // A background given in XML takes precedence over the default gray.
        if (backgroundMode == 0 && getBackground() == null)
            setBackgroundResource(R.color.light_gray);
        typedArray.recycle();
    }

    @Override
    public void endRefreshing() {
        super.endRefreshing();
        applyBackground();
        refreshing = false;
    }

    @Override
    public void beginRefreshing() {
        super.beginRefreshing();
        refreshing = true;
    }

    @Override
    public void beginLoadingMore() {
        super.beginLoadingMore();
        refreshing = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (backgroundMode == 1) {
            applyBackground();
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    private void applyBackground() {
        // If the cache has no file for the stored URL, the bitmap stays null and the lookup is
        // repeated on the next call.
        if (backgroundBitmap == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String imgUrl = prefs.getString("login_bg_image", "");
            File bgImgPath = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache().get(imgUrl);
            if (bgImgPath != null) {
                backgroundBitmap = BitmapFactory.decodeFile(bgImgPath.getAbsolutePath());
            }
        }
        // The work is skipped until the view is measured and the bitmap has real dimensions, which
        // also keeps the ratios below from dividing by zero.
        if (backgroundBitmap != null && getMeasuredWidth() > 0 && getMeasuredHeight() > 0 &&
                backgroundBitmap.getWidth() > 0 && backgroundBitmap.getHeight() > 0) {
            float viewAspectRatio = (float) getMeasuredWidth() / (float) getMeasuredHeight();
            float imageAspectRatio = (float) backgroundBitmap.getWidth() / (float) backgroundBitmap.getHeight();
            float aspectRatioCompensation = viewAspectRatio / imageAspectRatio;
            if (aspectRatioCompensation != lastAspectRatio) {
                int newWidth;
                int newHeight;
                // A ratio above 1 means the view is relatively wider, so height is cut; otherwise
                // width is cut. For a 1080x1920 view and a 1000x1000 image the ratio is 0.5625,
                // giving a 562x1000 crop at offset (219, 0).
                if (aspectRatioCompensation > 1) {
                    newWidth = backgroundBitmap.getWidth();
                    newHeight = (int) ((float) backgroundBitmap.getHeight() / aspectRatioCompensation);
                } else {
                    newWidth = (int) ((float) backgroundBitmap.getWidth() * aspectRatioCompensation);
                    newHeight = backgroundBitmap.getHeight();
                }
                int offsetX = (backgroundBitmap.getWidth() - newWidth) / 2;
                int offsetY = (backgroundBitmap.getHeight() - newHeight) / 2;
                Bitmap cropped = Bitmap.createBitmap(backgroundBitmap, offsetX, offsetY, newWidth, newHeight);
                BitmapDrawable background = new BitmapDrawable(getResources(), Bitmap.createBitmap(cropped));
                setBackground(background);
                lastAspectRatio = aspectRatioCompensation;
            }
        }
    }

    /**
     * Inflates one header view, and a second one only when isDark is set; getLoadMoreFooterView() returns null
     * otherwise.
     */
    private abstract static class BaseHeaderHolder extends cn.bingoogolapple.refreshlayout.BGARefreshViewHolder {
        private final ProgressBar spinner;
        private ProgressBar secondSpinner;

        private BaseHeaderHolder(Context context, boolean isDark) {
            super(context, isDark);
            mRefreshHeaderView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.refresh_header, null);
            spinner = (ProgressBar) mRefreshHeaderView.findViewById(R.id.ivSpinner);
            if (isDark) {
                mLoadMoreFooterView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.refresh_header, null);
                secondSpinner = (ProgressBar) mLoadMoreFooterView.findViewById(R.id.ivSpinner);
            }
        }

        @Override
        public View getRefreshHeaderView() {
            return mRefreshHeaderView;
        }

        @Override
        public View getLoadMoreFooterView() {
            return mLoadMoreFooterView;
        }

        @Override
        public void changeToIdle() {
        }
    }

    /**
     * Every state callback is left empty, so the header is the inflated spinner layout with no
     * pull or state animation.
     */
    private class ProgressHeaderHolder extends BaseHeaderHolder {
        private ProgressHeaderHolder(Context context, boolean isDark) {
            super(context, isDark);
        }

        @Override
        public void handleScale(float fraction, int moveYDistance) {
        }

        @Override
        public void changeToPullDown() {
        }

        @Override
        public void changeToReleaseRefresh() {
        }

        @Override
        public void changeToRefreshing() {
        }

        @Override
        public void onEndRefreshing() {
        }
    }
}
