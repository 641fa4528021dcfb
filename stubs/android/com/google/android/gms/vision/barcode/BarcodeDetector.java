// Stand-in for Google Play services' vision BarcodeDetector: reads a QR code in each frame with
// zxing; the items are one Barcode with the code's text, or none when the frame holds no QR code.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.util.Collections;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    @Override
    protected SparseArray<Barcode> detect(BufferedImage frame) {
        SparseArray<Barcode> items = new SparseArray<>();
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(frame)));
        try {
            String text;
            try {
                text = new QRCodeReader().decode(image).getText();
            } catch (ReaderException e) {
                // zxing's finder misreads a few clean codes; a frame of the code alone is read as such
                text = new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
            }
            items.append(0, new Barcode(text));
        } catch (ReaderException e) {
            // no QR code in this frame
        }
        return items;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        // Only QR codes are read, whatever the formats asked for.
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
