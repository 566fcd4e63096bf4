/*
 * Assigns the scanner view and flashlight button fields of DecoderActivity from the given source
 * view by ID. unbind nulls both fields and clears the target, so a second call throws.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.selective.drive.R;

public class DecoderActivity_ViewBinding implements Unbinder {
    private DecoderActivity target;

    public DecoderActivity_ViewBinding(DecoderActivity target, View source) {
        this.target = target;

        // Fails at bind time if the layout lacks the ID or declares another class.
        target.barcodeScannerView = Utils.findRequiredViewAsType(source, R.id.zxing_barcode_scanner, "field 'barcodeScannerView'", DecoratedBarcodeView.class);
        target.switchFlashlightButton = Utils.findRequiredViewAsType(source, R.id.switch_flashlight, "field 'switchFlashlightButton'", ImageView.class);
    }

    @Override
    public void unbind() {
        DecoderActivity target = this.target;
        // A null target means the bindings were already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.barcodeScannerView = null;
        target.switchFlashlightButton = null;
    }
}
