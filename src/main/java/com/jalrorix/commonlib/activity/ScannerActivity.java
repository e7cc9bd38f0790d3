/*
 * Opens the camera view, limits its decoder to QR codes and waits for the first code it reads,
 * then returns that text and finishes. The barcode view's camera follows the activity: it starts
 * in onResume and stops in onPause, so it is let go whenever the screen is hidden.
 */
package com.jalrorix.commonlib.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.valletix.student.R;

import java.util.Collections;
import java.util.List;

/**
 * Scans one QR code with the camera and hands its text back: RESULT_OK with the String extra
 * "result". The int extra "orientation" (an ActivityInfo.SCREEN_ORIENTATION_* value) sets the
 * screen's orientation while it scans.
 */
public class ScannerActivity extends AppCompatActivity {
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is set; without the extra the orientation stays unspecified and
        // the system chooses.
        setRequestedOrientation(getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        setContentView(R.layout.activity_scanner);
        barcodeView = findViewById(R.id.scanner_view);
        barcodeView.getBarcodeView().setDecoderFactory(
                new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        barcodeView.setStatusText(getString(R.string.scanner_tip));
        // decodeSingle fires the callback once, so a code still in view can't return twice; the
        // screen then finishes with that result.
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
                finish();
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
