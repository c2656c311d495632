/*
 * Opens a full-screen ZBar camera view and returns the first code it reads to the calling screen
 * as the result intent's data, parsed as a Uri, with RESULT_OK.
 */
package com.obnolix.carpass;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Camera scanner screen: the first code read goes back to the caller as the result intent's data.
 */
public class QrCodeActivity extends Activity implements ZBarScannerView.ResultHandler {

    private ZBarScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZBarScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler and camera are set in onResume and the camera released in onPause, so the
        // camera is held only while this screen is in front.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent data = new Intent();
        data.setData(Uri.parse(rawResult.getContents()));
        setResult(RESULT_OK, data);
        // Finishing right after the first read means no second result can be delivered.
        finish();
    }
}
