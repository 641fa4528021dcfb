/*
 * Opens a Thermostat's screen from the central list, picks the share menu item and decodes the QR
 * image on the share screen with ZXing. The decoded text must be the device id wrapped in the same
 * JSON form that QrCodeJobTest feeds to the scanner.
 */
package ba.bsmart.mbs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import ba.bsmart.mbs.Activity.ActivityCentral;
import ba.bsmart.mbs.Activity.ActivityShareDeviceQR;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceStandIn;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareQrJobTest {

    @Test
    public void showsTheDeviceIdAsAQrCode() throws Exception {
        DeviceStandIn thermostat = new DeviceStandIn("Thermostat");
        ActivityCentral central = Fixtures.loggedIn(thermostat);
        central.findViewById(R.id.imageButtonNext).performClick();
        Activity screen = Phone.next();
        shadowOf(screen).clickMenuItem(R.id.shareTermostatMenuItem);
        Activity share = Phone.next();
        assertTrue(share instanceof ActivityShareDeviceQR);

        Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.imageViewQRCode)).getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight();
        // The bitmap is copied into an ARGB int array row by row with a stride of w, the input
        // that RGBLuminanceSource takes.
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        // PURE_BARCODE tells the reader the image holds only the code, without a surrounding
        // scene.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
        assertEquals("{\"code\":\"" + thermostat.getId() + "\"}", text);
    }
}
