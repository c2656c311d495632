/*
 * Stand-in for the ZBar scanner library's camera view, which is not available here. There is no
 * camera: the host hands a scanned text to scan(), which reaches the result handler while the
 * camera is started.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class ZBarScannerView extends View {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean started;

    public ZBarScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        started = true;
    }

    public void stopCamera() {
        started = false;
    }

    public void scan(String contents) {
        if (started && resultHandler != null) {
            resultHandler.handleResult(new Result(contents));
        }
    }
}
