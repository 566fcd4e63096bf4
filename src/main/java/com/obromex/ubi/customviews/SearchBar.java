/*
 * A toolbar row holding a ViewSwitcher of search toggle buttons, a width-animated search field, a
 * clear button and an add button. Pressing the toggle advances the switcher and, when the field is
 * hidden, hides an optional companion view, grows the field from zero to its parent's width and
 * opens the keyboard. Cancel advances the switcher again, collapses the field and restores the
 * companion view afterwards. Field edits, search presses and add presses are reported through
 * SearchStringCallback.
 */
package com.obromex.ubi.customviews;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.ViewAnimations;
import com.selective.drive.R;

public class SearchBar extends LinearLayout {
    private final Context context;
    private LinearLayout searchBarLayout;
    private ImageButton vehicleSearchButton, cancelSearchButton, searchButton, clearSearchButton, addButton;
    private ViewSwitcher searchSwitcher;
    private EditText searchText;
    /**
     * Optional view that is hidden while the field expands and shown again once it has collapsed.
     */
    private View collapseOnExpandView;
    /**
     * Text-change and add-button handlers skip the callback when this is null.
     */
    private SearchStringCallback searchCallback;

    public interface SearchStringCallback {
        public void onSearchTextChanged(String str);
        public void onAddClicked();
    }

    public SearchBar(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public SearchBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    /**
     * On opening search bar, the view that you want to collapse.
     * @param view
     */
    public void setCollapseOnExpandView(View view) {
        collapseOnExpandView = view;
    }

    public void setSearchStringCallback(SearchStringCallback callback) {
        this.searchCallback = callback;
    }

    private void initViews() {
        View v = inflate(context, R.layout.search_bar, this);
        searchBarLayout = (LinearLayout) v.findViewById(R.id.search_bar);
        vehicleSearchButton = (ImageButton) v.findViewById(R.id.vehicle_search);
        cancelSearchButton = (ImageButton) v.findViewById(R.id.vehicle_search_cancel);
        searchText = (EditText) v.findViewById(R.id.search_text);
        searchButton = (ImageButton) v.findViewById(R.id.search_button);
        clearSearchButton = (ImageButton) v.findViewById(R.id.search_clear);
        addButton = (ImageButton) v.findViewById(R.id.btnAdd);
        searchSwitcher = (ViewSwitcher) v.findViewById(R.id.home_search_switcher);
        // Needs every view looked up above, so it runs last.
        bindListeners();
    }

    private void bindListeners() {

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only ever shows the clear button. Only its own click handler hides it again, so
                // deleting the text by hand leaves it visible.
                if (s.length() > 0) {
                    clearSearchButton.setVisibility(VISIBLE);
                }
            }
        });

        vehicleSearchButton.setOnClickListener(view -> {
            // The switcher advances on every press, but the expansion below runs only while the
            // field is INVISIBLE.
            searchSwitcher.showNext();
        if (searchBarLayout.getVisibility() == View.INVISIBLE) {
            if (collapseOnExpandView != null) {
                collapseOnExpandView.setVisibility(View.GONE);
                collapseOnExpandView.requestLayout();
            }

            // The parent width is read once, at click time, and used as the animation target.
            final int initialWidth = ((View) searchBarLayout.getParent()).getMeasuredWidth();

            // Starting at zero width lets the field grow from nothing once it becomes visible.
            searchBarLayout.getLayoutParams().width = 0;
            searchBarLayout.setVisibility(View.VISIBLE);
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Each frame sets the width to the fraction of the target reached, for example
                    // 150 px halfway through for a 300 px parent. The last frame switches to
                    // MATCH_PARENT so the field follows later parent resizes.
                    searchBarLayout.getLayoutParams().width = (interpolatedTime == 1)
                            ? ViewGroup.LayoutParams.MATCH_PARENT
                            : (int)(initialWidth * interpolatedTime);
                    searchBarLayout.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            a.setDuration(300);
            searchBarLayout.startAnimation(a);

            searchText.requestFocus();
            // The cast requires this view to have been created with an Activity context.
            AppUtils.showKeyboard((Activity) context);
        }
    });

        cancelSearchButton.setOnClickListener(view -> {
            searchSwitcher.showNext();
            // The companion view returns only in onAnimationEnd, after the collapse finishes, so
            // the two never share the row during it.
            ViewAnimations.collapseWidth(searchBarLayout, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (collapseOnExpandView != null) {
                        collapseOnExpandView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        });

        searchButton.setOnClickListener(view -> { searchCallback.onSearchTextChanged(searchText.getText().toString()); });

        clearSearchButton.setOnClickListener(view -> {
            // Clearing the text also fires the second watcher, so the callback receives an empty
            // string.
            searchText.setText("");
            clearSearchButton.setVisibility(GONE);
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit with the full current text, as well as on explicit
                // search-button presses.
                if (searchCallback != null) searchCallback.onSearchTextChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addButton.setOnClickListener((l) -> {
            if (searchCallback != null) {searchCallback.onAddClicked();};
        });

    }

    /**
     * Show/hide add button.
     * @param visible
     */
    public void setAddButtonVisibility(boolean visible) {
        if (visible) {
            addButton.setVisibility(VISIBLE);
        }else {
            addButton.setVisibility(GONE);
            // Replaces the switcher's layout params with ones that pin it to the right edge and
            // the vertical centre, which requires its parent to be a RelativeLayout. Showing the
            // add button again does not restore the earlier params.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            searchSwitcher.setLayoutParams(params);
        }
    }

    public void setSearchBarVisibility(boolean visible){
        if (visible){
            searchSwitcher.setVisibility(VISIBLE);
        }else {
            searchSwitcher.setVisibility(GONE);
        }
    }
}
