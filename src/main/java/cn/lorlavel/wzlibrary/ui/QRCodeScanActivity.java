/*
 * Shows the back camera in a CameraX preview and runs ML Kit QR detection on the analysis frames,
 * on the main thread. When the camera provider is ready, the preview and analysis use cases are
 * bound to this activity's lifecycle. Every frame is closed once its detection finishes, so the
 * next one can arrive. The first frame that yields a code sets RESULT_OK with that code's text and
 * finishes the activity. A camera that fails to start finishes the activity without setting a
 * result.
 */
package cn.lorlavel.wzlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.Image;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import unnamed.Logger;
import unnamed.RequestCodes;

/**
 * Scans a QR code with the back camera (CameraX preview, ML Kit on the analysis frames) and
 * returns the first code's text under RequestCodes.QRCODE_EXTRA. The caller holds the camera
 * permission.
 */
public class QRCodeScanActivity extends AppCompatActivity {

    private BarcodeScanner scanner;
    private PreviewView previewView;

    public static void startScanActivity(Activity activity) {
        // The result comes back to the caller's onActivityResult under RequestCodes.QRCODE_RESULT.
        activity.startActivityForResult(new Intent(activity, QRCodeScanActivity.class), RequestCodes.QRCODE_RESULT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that AppCompat builds the window with it.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        previewView = new PreviewView(this);
        setContentView(previewView);
        // Only QR codes are detected, so frames holding other barcode formats yield nothing.
        scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // Runs on the main thread once the provider is ready. On failure no result is set, so the
        // caller receives RESULT_CANCELED.
        future.addListener(() -> {
            try {
                bindCamera(future.get());
            } catch (Exception e) {
                Logger.log("扫码相机启动失败 " + e.getMessage());
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindCamera(ProcessCameraProvider provider) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        ImageAnalysis analysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
        analysis.setAnalyzer(ContextCompat.getMainExecutor(this), this::analyze);
        // Clears any earlier bindings first, so the same use cases are not bound twice.
        provider.unbindAll();
        provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
    }

    private void analyze(ImageProxy frame) {
        Image image = frame.getImage();
        // A frame must be closed on every path; otherwise analysis receives no further frames.
        if (image == null || isFinishing()) {
            frame.close();
            return;
        }
        scanner.process(InputImage.fromMediaImage(image, frame.getImageInfo().getRotationDegrees()))
                .addOnSuccessListener(barcodes -> {
                    // Detections still in flight after the first result find the activity
                    // finishing and set nothing more.
                    if (!barcodes.isEmpty() && !isFinishing()) {
                        setResult(RESULT_OK, new Intent().putExtra(RequestCodes.QRCODE_EXTRA, barcodes.get(0).getRawValue()));
                        finish();
                    }
                })
                .addOnCompleteListener(task -> frame.close());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the detector once the activity is gone.
        scanner.close();
    }
}
