/*
 * Runs a full-screen barcode scan with the ZXing embedded scanner view. It decodes a single code,
 * returns its text to the caller under "_imei" with RESULT_OK, and finishes. The activity
 * lifecycle pauses and resumes the camera. Torch state is tracked through listener callbacks, so
 * the flashlight control toggles based on what the view reports.
 */
package com.obromex.ubi;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.selective.drive.R;

import java.util.List;

public class DecoderActivity extends AppCompatActivity implements DecoratedBarcodeView.TorchListener, BarcodeCallback {

    @BindView(R.id.zxing_barcode_scanner) DecoratedBarcodeView barcodeScannerView;
    @BindView(R.id.switch_flashlight) ImageView switchFlashlightButton;
    /**
     * Changed only by the torch callbacks, not by switchFlashlight, so it follows the torch state
     * the scanner view reports.
     */
    private boolean torchOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scanner);
        ButterKnife.bind(this);

        setupScanner();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (barcodeScannerView != null) {
            barcodeScannerView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (barcodeScannerView != null) {
            barcodeScannerView.pause();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key first; only keys it does not consume reach the default
        // activity handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    private void setupScanner() {
        barcodeScannerView.setTorchListener(this);
        // decodeSingle delivers one result to barcodeResult and then stops decoding.
        barcodeScannerView.decodeSingle(this);

        // The flashlight button is hidden on devices without the camera flash system feature.
        if (!hasFlashlight()) {
            switchFlashlightButton.setVisibility(View.GONE);
        }

        barcodeScannerView.resume();
    }

    private boolean hasFlashlight() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Chooses the opposite of the last reported torch state; torchOn itself updates only when the
     * view calls back.
     */
    public void switchFlashlight(View view) {
        if (torchOn) {
            barcodeScannerView.setTorchOff();
        } else {
            barcodeScannerView.setTorchOn();
        }
    }

    @Override
    public void onTorchOn() {
        torchOn = true;
    }

    @Override
    public void onTorchOff() {
        torchOn = false;
    }

    //We don't care about this
    @Override
    public void possibleResultPoints(List<ResultPoint> list) { }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // The scanned text goes back under the "_imei" extra, and finish returns control to the
        // caller.
        Intent intent = new Intent();
        intent.putExtra("_imei", result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }
}
