/*
 * Builds and shows Material-style dialogs: each building method fills one MaterialDialog.Builder
 * with text, buttons, handlers and a shared set of colours, passes it to BaseDialog.newInstance,
 * and shows the result through the caller's FragmentManager. Every builder goes through the static
 * dialog field, which the method assigns and reads back on the next statement, so no builder
 * carries over from one call to another. Three helpers only delegate: showCancelableMessageDialog
 * calls showDialogWithCallbacks, showSimpleDialog calls the private showDismissibleDialog, and
 * showDialogWithView calls the private showCancelableViewDialog. Most buttons that get no caller
 * handler are given a lambda that cancels or dismisses the dialog.
 */
package com.obromex.ubi.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.text.Spanned;
import android.view.View;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obromex.ubi.customviews.BaseDialog;
import com.selective.drive.R;

public class DialogHelper {

    /**
     * Holds the builder most recently set up by any helper. Each building method overwrites it and
     * hands it to BaseDialog.newInstance right away, so its value matters only within that one
     * call.
     */
    private static MaterialDialog.Builder dialog;

    /**
     * Shows plain text with a single button labelled from the cancel string, placed in the
     * negative slot. Its lambda calls cancel(), which on an Android Dialog notifies any cancel
     * listener before the dialog closes.
     */
    public static void showCancelDialog(FragmentManager mFragmentManager, String cancelText, Context mContext) {
        dialog = new MaterialDialog.Builder(mContext)
                .content(cancelText)
                .negativeText(R.string.cancel)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onNegative((materialDialog, dialogAction) -> materialDialog.cancel());
        // The fragment is shown with a null tag and is not returned, so the caller keeps no handle
        // on it. showCustomViewDialog is the helper that returns the fragment.
        BaseDialog.newInstance(dialog).show(mFragmentManager, null);
    }

    /**
     * Same layout as showCancelDialog, but content takes a Spanned, so styling spans in str, such
     * as bold or colour, reach the body instead of being reduced to plain text.
     */
    public static void showSpannedCancelDialog(FragmentManager mFragmentManager, Spanned str, Context mContext) {
        dialog = new MaterialDialog.Builder(mContext)
                .content(str)
                .negativeText(R.string.cancel)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onNegative((materialDialog, dialogAction) -> materialDialog.cancel());
        BaseDialog.newInstance(dialog).show(mFragmentManager, null);
    }

    /**
     * One OK button in the positive slot whose lambda cancels the dialog, so the caller is not
     * told when the user presses it.
     */
    public static void showOkDialog(FragmentManager mFragmentManager, String cancelText, Context mContext){
        dialog = new MaterialDialog.Builder(mContext)
                .content(cancelText)
                .positiveText(R.string.OK)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onPositive((materialDialog, dialogAction) -> materialDialog.cancel());
        BaseDialog.newInstance(dialog).show(mFragmentManager, null);
    }

    /**
     * Like showOkDialog, but the OK press goes to the caller's callback. With the builder's
     * default auto-dismiss, the dialog closes after the callback returns, so callback does not
     * have to close it.
     */
    public static void showOkCallbackDialog(FragmentManager mFragmentManager, String cancelText, Context mContext, MaterialDialog.SingleButtonCallback callback){
        dialog = new MaterialDialog.Builder(mContext)
                .content(cancelText)
                .positiveText(R.string.OK)
                .positiveColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onPositive(callback);
        BaseDialog.newInstance(dialog).show(mFragmentManager, null);
    }

    /**
     * Adds a title and a caller-chosen label for the positive button.
     * canceledOnTouchOutside(false) stops a tap outside from closing the dialog, but because
     * cancelable is left at its default the back key still can.
     */
    public static void showTitledDialog(FragmentManager mFragmentManager, MaterialDialog.SingleButtonCallback callback, String title, String okText, Context mContext, String msg){
        dialog = new MaterialDialog.Builder(mContext)
                .title(title)
                .content(msg)
                .positiveText(okText)
                .positiveColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onPositive(callback)
                .canceledOnTouchOutside(false);
        BaseDialog.newInstance(dialog).show(mFragmentManager, null);
    }

    /**
     * Takes string resource ids, which the builder resolves through the context. The OK button
     * sits in the negative slot, so its closing lambda must be bound with onNegative; binding it
     * with onPositive would leave that button without the handler.
     */
    public static void showResourceDialog(FragmentManager mFragmentManager, int titleRes, int messageRes, Context mContext) {
        dialog = new MaterialDialog.Builder(mContext).title(titleRes)
                .content(messageRes)
                .negativeText(R.string.OK)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onNegative((materialDialog, dialogAction) -> materialDialog.cancel());
        BaseDialog.newInstance(dialog).show(mFragmentManager, null);

    }

    /**
     * The String version of showResourceDialog: the same OK button in the negative slot and the
     * same cancel lambda, with the title and message passed as text.
     */
    public static void showTitledMessageDialog(FragmentManager mFragmentManager, String title, String message, Context mContext) {
        dialog = new MaterialDialog.Builder(mContext).title(title)
                .content(message)
                .negativeText(R.string.OK)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onNegative((materialDialog, dialogAction) -> materialDialog.cancel());
        BaseDialog.newInstance(dialog).show(mFragmentManager, null);
    }

    /**
     * Puts the caller's view in the body under a title. The false passed to customView means the
     * view is not wrapped in a scroll view, so tall content must scroll by itself. The only button
     * is negative, labelled with cancelText and wired to callback. It is the only helper that
     * returns the BaseDialog it shows.
     */
    public static BaseDialog showCustomViewDialog(FragmentManager mFragmentManager, String title, String cancelText, Context mContext, View container, MaterialDialog.SingleButtonCallback callback) {
        dialog = new MaterialDialog.Builder(mContext).title(title)
                .customView(container, false)
                .negativeText(cancelText)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onNegative(callback);
        BaseDialog fragment = BaseDialog.newInstance(dialog);
        fragment.show(mFragmentManager, null);
        return fragment;
    }

    /**
     * itemsCallbackSingleChoice turns the items into a radio list with position preselected. With
     * items {"A","B","C"} and position 1, "B" starts checked, while -1 starts with none checked.
     * The cancel button runs the caller's callback rather than a built-in lambda.
     */
    public static void showListDialog(FragmentManager mFragmentManager, String title, Context context, CharSequence[] items, MaterialDialog.ListCallbackSingleChoice itemCallback, MaterialDialog.SingleButtonCallback callback, int position) {
        dialog = new MaterialDialog.Builder(context).title(title)
                .items(items)
                .negativeText(R.string.cancel)
                .itemsCallbackSingleChoice(position, itemCallback)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onNegative(callback);
        BaseDialog.newInstance(dialog).show(mFragmentManager, null);
    }

    /**
     * Shows only the caller's view with one positive button. The title argument is used as that
     * button's label, and no dialog title is set.
     */
    public static void showViewDialog(FragmentManager mFragmentManager, MaterialDialog.SingleButtonCallback callback, String title, Context context, View view) {
        dialog = new MaterialDialog.Builder(context)
                .customView(view, false)
                .positiveText(title)
                .positiveColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onPositive(callback);
        BaseDialog.newInstance(dialog).show(mFragmentManager, null);
    }

    /**
     * A titled view dialog with an OK button that has no onPositive handler. Pressing it closes
     * the dialog only through the builder's auto-dismiss, and no caller code runs.
     */
    public static void showViewMessageDialog(FragmentManager fm, Context context, String title, View view) {
        dialog = new MaterialDialog.Builder(context)
                .customView(view, false)
                .positiveText(R.string.OK)
                .title(title)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700);
        BaseDialog.newInstance(dialog).show(fm, null);
    }

    /**
     * cancelable(false) blocks the back key and outside taps, so the two buttons are the user's
     * only ways out. The positive button runs callback. The negative one calls dismiss(), which,
     * unlike cancel(), does not notify a cancel listener.
     */
    public static void showDismissDialog(FragmentManager fm, MaterialDialog.SingleButtonCallback callback, String title, Context context, View view) {
        dialog = new MaterialDialog.Builder(context).customView(view, false)
                .positiveText(title)
                .negativeText(R.string.cancel)
                .cancelable(false)
                .positiveColorRes(R.color.dialog_button_material_lightblue_500)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onPositive(callback)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss());
        BaseDialog.newInstance(dialog).show(fm, null);
    }

    /**
     * Has the shape of showDismissDialog plus a title. buttonsGravity(END) aligns the button row
     * to the end edge and titleGravity(START) puts the title at the start. contentRight labels the
     * positive button and contentLeft labels the negative one.
     */
    public static void showThreeTextDialog(FragmentManager fm, MaterialDialog.SingleButtonCallback callback, String title, String contentRight, String contentLeft, Context context, View customView) {
        dialog = new MaterialDialog.Builder(context).customView(customView, false)
                .title(title)
                .buttonsGravity(GravityEnum.END)
                .titleGravity(GravityEnum.START)
                .positiveText(contentRight)
                .negativeText(contentLeft)
                .cancelable(false)
                .positiveColorRes(R.color.dialog_button_material_lightblue_500)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onPositive(callback)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss());
        BaseDialog.newInstance(dialog).show(fm, null);
    }

    /**
     * Three buttons: the positive one (labelled by title) runs callback, the negative one
     * (labelled by okText) runs secondCallback, and a neutral button labelled with the literal
     * "cancel" cancels the dialog. Because cancelable(false) blocks back and outside taps, the
     * neutral button is the user's only exit that runs neither callback.
     */
    public static void showDialogWithListeners(FragmentManager fm, MaterialDialog.SingleButtonCallback callback, String title, MaterialDialog.SingleButtonCallback secondCallback, String okText, Context mContext, View container) {
        dialog = new MaterialDialog.Builder(mContext).customView(container, false)
                .positiveText(title)
                .negativeText(okText)
                .neutralText("cancel")
                .onPositive(callback)
                .onNegative(secondCallback)
                .cancelable(false)
                .onNeutral((materialDialog, dialogAction) -> materialDialog.cancel())
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700);
        BaseDialog.newInstance(dialog).show(fm, null);
    }

    /**
     * The cancelText argument becomes the dialog title and title labels the positive button, while
     * the negative label always comes from the cancel string resource. With cancelable(false),
     * back and outside taps are blocked as well, so the dialog stays up until code closes it.
     */
    public static void showDialogWithTwoCallbacks(FragmentManager fm, MaterialDialog.SingleButtonCallback callback, MaterialDialog.SingleButtonCallback secondCallback, String title, String cancelText, Context mContext, View container) {
        dialog = new MaterialDialog.Builder(mContext).title(cancelText)
                .customView(container, false)
                .cancelable(false)
                // both callbacks close the dialog themselves (a refused value keeps it open)
                .autoDismiss(false)
                .positiveText(title)
                .negativeText(R.string.cancel)
                .positiveColorRes(R.color.dialog_button_material_lightblue_500)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onPositive(callback)
                .onNegative(secondCallback);
        BaseDialog.newInstance(dialog).show(fm, null);
    }

    /**
     * A title and body with two caller handlers. cancelText is shown as the body text, and the
     * negative button is labelled from the cancel string resource. Auto-dismiss is left at its
     * default, so the dialog closes after either callback returns.
     */
    public static void showDialogWithCallbacks(FragmentManager fm, MaterialDialog.SingleButtonCallback callback, MaterialDialog.SingleButtonCallback secondCallback, String title, String okText, Context mContext, String cancelText) {
        dialog = new MaterialDialog.Builder(mContext).title(title)
                .content(cancelText)
                .positiveText(okText)
                .negativeText(R.string.cancel)
                .positiveColorRes(R.color.dialog_button_material_lightblue_500)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onPositive(callback)
                .onNegative(secondCallback);
        BaseDialog.newInstance(dialog).show(fm, null);
    }

    /**
     * Like showDialogWithCallbacks, but the caller also chooses the negative label, and message is
     * the body. okText and cancelText label the buttons bound to callback and secondCallback.
     */
    public static void showFullDialog(FragmentManager fm, MaterialDialog.SingleButtonCallback callback, MaterialDialog.SingleButtonCallback secondCallback, String title, String okText, String cancelText, Context mContext, String message) {
        dialog = new MaterialDialog.Builder(mContext).title(title)
                .content(message)
                .positiveText(okText)
                .negativeText(cancelText)
                .positiveColorRes(R.color.dialog_button_material_lightblue_500)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .onPositive(callback)
                .onNegative(secondCallback);
        BaseDialog.newInstance(dialog).show(fm, null);
    }

    /**
     * Because the only text goes through title, it is drawn with the title colour and title
     * styling rather than as body content. okText and cancelText label the positive and negative
     * buttons, which run callback and secondCallback.
     */
    public static void showStackedDialog(FragmentManager fm, MaterialDialog.SingleButtonCallback callback, MaterialDialog.SingleButtonCallback secondCallback,
                                         String okText, String cancelText, Context mContext,
                                         String message) {
        // The message is passed through the builder's title(String) step, the one the other helpers
        // use for the title. This dialog has no separate title.
        dialog = new MaterialDialog.Builder(mContext).title(message)
                .positiveText(okText)
                .negativeText(cancelText)
                .positiveColorRes(R.color.dialog_button_material_lightblue_500)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onPositive(callback)
                .onNegative(secondCallback);
        BaseDialog.newInstance(dialog).show(fm, null);
    }

    /**
     * A thin wrapper. The second callback only cancels the dialog, and message goes into the
     * cancelText slot of showDialogWithCallbacks. Example: showCancelableMessageDialog(fm, cb,
     * "T", "Go", ctx, "Msg") ends up as title(T).content(Msg).positiveText(Go).
     */
    public static void showCancelableMessageDialog(FragmentManager fm, MaterialDialog.SingleButtonCallback callback, String title, String okText, Context context, String message) {
        showDialogWithCallbacks(fm, callback, (materialDialog, dialogAction) -> materialDialog.cancel(), title, okText, context, message);
    }

    /**
     * A package-private entry to showDismissibleDialog with no dismiss listener. The cast gives
     * the null argument the listener's parameter type.
     */
    static void showSimpleDialog(FragmentManager fm, MaterialDialog.SingleButtonCallback callback, String message, Context mContext, String okText) {
        showDismissibleDialog(fm, callback, (DialogInterface.OnDismissListener) null, message, mContext, okText);
    }

    /**
     * okText becomes the body and message labels the positive button, next to a fixed cancel
     * button whose lambda cancels the dialog. It uses the two-argument newInstance so that
     * dismissListener is handed to BaseDialog along with the builder; showSimpleDialog passes null
     * here.
     */
    private static void showDismissibleDialog(FragmentManager fm, MaterialDialog.SingleButtonCallback callback, DialogInterface.OnDismissListener dismissListener, String message, Context mContext, String okText) {
        dialog = new MaterialDialog.Builder(mContext).content(okText)
                .positiveText(message)
                .negativeText(R.string.cancel)
                .positiveColorRes(R.color.dialog_button_material_lightblue_500)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onPositive(callback)
                .onNegative((materialDialog, dialogAction) -> materialDialog.cancel());
        BaseDialog.newInstance(dialog, dismissListener)
                .show(fm, null);
    }

    /**
     * Same text layout as showDismissibleDialog, with okText as the body and message as the
     * positive label. Here the negative button runs secondCallback, and the two-argument
     * newInstance receives a null listener.
     */
    public static void showDialogNoView(FragmentManager fm, MaterialDialog.SingleButtonCallback callback, MaterialDialog.SingleButtonCallback secondCallback, String message, Context mContext, String okText) {
        dialog = new MaterialDialog.Builder(mContext).content(okText)
                .positiveText(message)
                .negativeText(R.string.cancel)
                .positiveColorRes(R.color.dialog_button_material_lightblue_500)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onPositive(callback)
                .onNegative(secondCallback);
        BaseDialog.newInstance(dialog, null).show(fm, null);
    }

    /**
     * A public entry to showCancelableViewDialog with no cancel listener and cancelable set to
     * true, so the back key and outside taps can still close the dialog.
     */
    public static void showDialogWithView(FragmentManager fm, MaterialDialog.SingleButtonCallback callback, String title, String okText, Context mContext, View container) {
        showCancelableViewDialog(fm, callback, null, title, okText, mContext, container, true);
    }

    /**
     * The negative button calls cancel() rather than dismiss(), so cancelListener runs for that
     * button as well as for back presses and outside taps while cancelable is true. With
     * cancelable false, only the button path is left. The view is not wrapped in a scroll view.
     */
    private static void showCancelableViewDialog(FragmentManager fm, MaterialDialog.SingleButtonCallback callback, DialogInterface.OnCancelListener cancelListener, String title, String okText, Context mContext, View container, boolean cancelable) {
        dialog = new MaterialDialog.Builder(mContext).title(title)
                .customView(container, false)
                .cancelable(cancelable)
                .positiveText(okText)
                .negativeText(R.string.cancel)
                .positiveColorRes(R.color.dialog_button_material_lightblue_500)
                .negativeColorRes(R.color.dialog_button_material_lightblue_500)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700)
                .onPositive(callback)
                .cancelListener(cancelListener)
                .onNegative((materialDialog, dialogAction) -> materialDialog.cancel());
        BaseDialog.newInstance(dialog).show(fm, null);
    }

    /**
     * No action buttons are set. The int passed to items is the builder's array resource overload,
     * so it is resolved as an array resource id rather than used as a list index.
     */
    public static void showItemDialog(FragmentManager fm, MaterialDialog.ListCallbackSingleChoice itemCallback, String title, int position, Context mContext) {
        // position goes to items(int), not to the selection index. The list itself starts with no row
        // preselected.
        dialog = new MaterialDialog.Builder(mContext).title(title)
                .items(position)
                .itemsCallbackSingleChoice(-1, itemCallback)
                .titleColorRes(R.color.dialog_title_material_black)
                .contentColorRes(R.color.dialog_content_material_grey_700);
        BaseDialog.newInstance(dialog).show(fm, null);
    }

}
