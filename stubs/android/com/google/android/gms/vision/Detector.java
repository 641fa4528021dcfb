// Stand-in for Google Play services' vision Detector: takes the frames a CameraSource hands it,
// finds items in them (detect) and passes what it found to the processor set on it.
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.awt.image.BufferedImage;

public abstract class Detector<T> {

    private volatile Processor<T> processor;

    protected abstract SparseArray<T> detect(BufferedImage frame);

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    void receiveFrame(BufferedImage frame) {
        Processor<T> p = processor;
        if (p != null) p.receiveDetections(new Detections<T>(detect(frame)));
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
