/*
 * A RelativeLayout that hides the soft keyboard when a touch goes down outside the focused
 * EditText. Each touch is first dispatched normally to children, and only then tested against the
 * focused view's bounds. The context must be an Activity, because every focus and keyboard call
 * casts it.
 */
package com.obromex.ubi.customviews;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.obromex.ubi.utils.AppUtils;

public class CustomeLayoutForKeyBoardHide extends RelativeLayout {
    private final Context context;

    public CustomeLayoutForKeyBoardHide(Context context) {
        super(context);
        this.context=context;
    }

    public CustomeLayoutForKeyBoardHide(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }

    public CustomeLayoutForKeyBoardHide(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;


    }

    @TargetApi(21)
    public CustomeLayoutForKeyBoardHide(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context=context;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The EditText check uses the focus from before dispatch, while the bounds test uses
        // whatever view is focused after it.
        View view=((Activity) context).getCurrentFocus();
        boolean rete = super.dispatchTouchEvent(ev);
        if (view instanceof EditText) {
            View w = ((Activity) context).getCurrentFocus();
            int scrcoords[] = new int[2];
            assert w != null;
            w.getLocationOnScreen(scrcoords);
            // This converts the screen touch into the parent's coordinates. For example, a field
            // with left 40 drawn at screen x 100, touched at raw x 150, gives x 90.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            if (ev.getAction() == MotionEvent.ACTION_DOWN
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {

               if (AppUtils.isKeyboardVisible((Activity) context)) {
                    AppUtils.hideKeyboard((Activity) context);
                    // Children have already received the event; false is returned only when the
                    // keyboard was actually hidden.
                    return false;
                }
            }


        }
        return rete;
    }
}
