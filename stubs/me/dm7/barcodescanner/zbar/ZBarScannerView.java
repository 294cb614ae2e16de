/*
 * Stand-in for the camera barcode view of me.dm7.barcodescanner:zbar, whose AAR decodes in native
 * Android libraries that no JVM loads. Only the members that BarcodeScannerActivity calls are here.
 * The camera is the device's (android.hardware.Camera); each NV21 preview frame is decoded by ZXing.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

public class ZBarScannerView extends FrameLayout implements Camera.PreviewCallback {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private Camera camera;
    private ResultHandler resultHandler;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        if (camera != null)
            return;
        camera = Camera.open();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void stopCamera() {
        if (camera == null)
            return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /** Frames are passed over until this hands a handler back for the next code. */
    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        ResultHandler handler = resultHandler;
        if (handler == null)
            return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        com.google.zxing.Result decoded;
        try {
            decoded = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        }
        resultHandler = null;
        handler.handleResult(new Result(decoded.getText(), new BarcodeFormat(decoded.getBarcodeFormat().name())));
    }
}
