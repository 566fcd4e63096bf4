/*
 * Connects the group form's fields to views in its inflated layout, looking each one up by ID in
 * the source view. The constructor fills the fields and unbind nulls the listed ones. Once bound,
 * the target is cleared, so a second unbind throws IllegalStateException.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selective.drive.R;

public class CreateUpdateGroupFragment_ViewBinding implements Unbinder {
    private CreateUpdateGroupFragment target;

    public CreateUpdateGroupFragment_ViewBinding(CreateUpdateGroupFragment target, View source) {
        this.target = target;

        // Plain View lookups are enough for these two, which only get a visibility change or a
        // click listener.
        target.vwInstructionParent = Utils.findRequiredView(source, R.id.vwInstructionParent, "field 'vwInstructionParent'");
        target.btnCloseInstruction = Utils.findRequiredView(source, R.id.btnCloseInstruction, "field 'btnCloseInstruction'");
        // Typed lookups fail if the layout's widget class does not match.
        target.mListViewColor = Utils.findRequiredViewAsType(source, R.id.lv_color, "field 'mListViewColor'", ListView.class);
        target.mGroupName = Utils.findRequiredViewAsType(source, R.id.et_group_name, "field 'mGroupName'", EditText.class);
        target.doneBtn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field 'doneBtn'", Button.class);
        target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'", Button.class);
        target.progress = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progress'", ProgressBar.class);
        target.llMainInfo = Utils.findRequiredViewAsType(source, R.id.llMainInfo, "field 'llMainInfo'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        CreateUpdateGroupFragment target = this.target;
        // A null target means unbind already ran.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.vwInstructionParent = null;
        target.mListViewColor = null;
        target.mGroupName = null;
        target.doneBtn = null;
        target.cancelBtn = null;
        target.progress = null;
        target.llMainInfo = null;
    }
}
