/*
 * Reads codes with the camera and passes the value inside a {"code": ...} payload to
 * ActivityQRFinishing. onResume installs a surface callback. When the surface exists and camera
 * permission is held, initialiseDetectorsAndSources builds the detector and camera source and the
 * preview starts; otherwise permission is requested, and onRequestPermissionsResult does the same
 * start when it is granted. Each detection batch reads the first barcode, and a value containing
 * "code" goes to detectedQRJson, which opens the next screen and finishes this one. onPause
 * releases the camera source and surfaceDestroyed stops it.
 */
package ba.bsmart.mbs.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import ba.bsmart.mbs.R;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import org.json.JSONObject;

public class ActivityScanQR extends AppCompatActivity {

    SurfaceView surfaceView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceHolder.Callback surfaceCallback;
    /**
     * Request code that ties the permission request in surfaceCreated to the switch in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    String intentData = "";
    boolean isEmail = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);

        initViews();
    }

    private void initViews() {
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
    }

    /**
     * Must run before cameraSource.start because it creates both cameraSource and barcodeDetector.
     * It runs again on each start, replacing the previous objects.
     */
    private void initialiseDetectorsAndSources() {

        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        // 1280x720 is only the preview size requested from the builder.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1280, 720)
                .setAutoFocusEnabled(true)
                .build();


        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Detections arrive off the UI thread, which is why the error toast below is
                // posted with runOnUiThread.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Once a code has opened the next screen, later frames are ignored.
                if (barcodes.size() != 0 && !isFinishing()) {

                    intentData = barcodes.valueAt(0).displayValue.replace("http://", "");


                    // Values without "code" are ignored and scanning continues on later frames. A
                    // value that contains "code" but is not valid JSON, or has no such key, throws
                    // and shows the toast with the value appended.
                    if(intentData.contains("code")){

                        try {
                            detectedQRJson(intentData);
                        }catch (Exception e){
                            final String message = "There has been an error, try again!"+intentData;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        barcodes.clear();
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {
                // The camera starts only for a non-empty result whose first entry is granted; a
                // denial leaves the preview empty with no message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try {
                        // The permission is checked again because cameraSource.start requires the
                        // camera permission to be held.
                        if (ActivityCompat.checkSelfPermission(this,
                                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            initialiseDetectorsAndSources();
                            cameraSource.start(surfaceView.getHolder());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        }
    }




    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
        // Sets the slide-right animation for leaving the scanner.
        this.overridePendingTransition(R.anim.push_right_in,
                R.anim.push_right_out);
    }



    /**
     * Lets a layout button behave like the back key.
     */
    public void onBack(View view){
        onBackPressed();
    }

    @Override
    protected void onPause() {
        // cameraSource is still null when the surface was never created or permission was never
        // granted, hence the check.
        if(cameraSource != null)
            cameraSource.release();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The callback of the previous resume is replaced, so one surface event starts one camera.
        surfaceView.getHolder().removeCallback(surfaceCallback);
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    if (ActivityCompat.checkSelfPermission(ActivityScanQR.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        initialiseDetectorsAndSources();
                        cameraSource.start(surfaceView.getHolder());

                    } else {
                        ActivityCompat.requestPermissions(ActivityScanQR.this, new
                                String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(ActivityScanQR.this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only stops the preview and keeps the objects; onPause releases them.
                if (cameraSource != null)
                    cameraSource.stop();
            }
        };
        surfaceView.getHolder().addCallback(surfaceCallback);

    }
    
    /**
     * Throws if the text is not JSON or has no "code" string. Otherwise the value goes into the
     * "id" extra that ActivityQRFinishing reads, and finishing here makes the isFinishing check
     * ignore frames still arriving.
     */
    private void detectedQRJson(String json) throws Exception{
        JSONObject obj = new JSONObject(json);

        String id = obj.getString("code");

            Intent intent = new Intent(this, ActivityQRFinishing.class);
            intent.putExtra("id",id);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in,
                    R.anim.push_left_out);
            this.finish();
    }

}
