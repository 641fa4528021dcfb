// Stand-in for Google Play services' vision CameraSource: there is no camera here, so each frame is
// the image file named by the system property "camera.frame" (read anew for every frame; unset or
// unreadable means no frame), handed to the detector on a worker thread, 5 frames a second, from
// start() until stop()/release().
package com.google.android.gms.vision;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraSource {

    private final Detector<?> detector;
    private volatile Thread thread;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (thread != null) return this;
        Thread t = new Thread(this::run, "CameraSource");
        thread = t;
        t.start();
        return this;
    }

    public void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) t.interrupt();
    }

    public void release() {
        stop();
    }

    private void run() {
        while (thread == Thread.currentThread()) {
            BufferedImage frame = null;
            String path = System.getProperty("camera.frame");
            try {
                if (path != null) frame = ImageIO.read(new File(path));
            } catch (IOException e) {
                frame = null;
            }
            try {
                if (frame != null && thread == Thread.currentThread()) detector.receiveFrame(frame);
            } catch (RuntimeException e) {
                Log.e("CameraSource", "detector failed on a frame", e);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
