/*
 * Adds a device owned by another user to the logged-in account by scanning its QR code. Before
 * each step the test points the "camera.frame" system property at a PNG that the scanner is
 * expected to read. A blank frame must start nothing, and a code of the wrong form must give an
 * error toast while keeping the scanner open. A paused scanner must stop reading, and the device
 * id wrapped in JSON must open the finishing screen and add the device. Scanning the same code
 * again must report it as already added.
 */
package ba.bsmart.mbs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ba.bsmart.mbs.Activity.ActivityCentral;
import ba.bsmart.mbs.Activity.ActivityQRFinishing;
import ba.bsmart.mbs.Activity.ActivityScanQR;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import net.glxn.qrgen.android.QRCode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.Backend;
import stubs.DeviceStandIn;
import stubs.Phone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrCodeJobTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void secondUserAddsADeviceByItsQrCodeOnce() throws Exception {
        DeviceStandIn thermostat = new DeviceStandIn("Thermostat");
        ActivityCentral central = Fixtures.loggedIn();
        Backend.createUser("bob", "secret2", "bob@example.com", "Bob", "Bobic");
        // attach returns the backend id of the device, and that id is later encoded into the QR
        // code.
        String id = Fixtures.attach(thermostat, "bob");
        Bitmap blank = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        System.setProperty("camera.frame", png(blank));

        ActivityController<ActivityScanQR> scan = openScanner(central);
        // assertFalse expects the wait to run out: a white frame holds no code, so no activity may
        // start.
        assertFalse(Phone.waitFor(() -> shadowOf(Phone.app).peekNextStartedActivity() != null, 1500));
        scan.pause().resume();
        showSurface(scan);
        System.setProperty("camera.frame", png(QRCode.from("code=7781").bitmap()));
        assertTrue(Phone.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("There has been an error, try again!"), 10000));
        assertTrue(shadowOf(Phone.app).peekNextStartedActivity() == null && !scan.get().isFinishing());
        scan.pause();
        // Waiting on a condition that is never true simply lets 300 ms pass, so a read already
        // under way can finish before the toasts are reset.
        Phone.waitFor(() -> false, 300);
        ShadowToast.reset();
        assertFalse("a camera still reads after the pause", Phone.waitFor(() -> ShadowToast.shownToastCount() > 0, 1000));
        scan.resume();
        showSurface(scan);
        System.setProperty("camera.frame", png(QRCode.from("{\"code\":\"" + id + "\"}").bitmap()));
        Activity finishing = scanned(scan);
        assertTrue(finishing instanceof ActivityQRFinishing);
        assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains("The device has been added to your account."), 10000));
        AddDeviceSteps.pressOk();
        assertTrue(Backend.device(id).owners.contains("ana"));
        assertTrue(Phone.waitFor(() -> finishing.isFinishing() && BocaStatic.userAccount.getDeviceWithID(id) != null
                && Phone.texts(central).contains("Thermostat\n"), 10000));

        // The frame with the device's code is still set, so the new scanner reads a device the
        // user already owns.
        scanned(openScanner(central));
        assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains("This device is already added to your account."), 10000));
    }

    /**
     * Writes the bitmap as a lossless PNG into the temporary folder and returns the path that
     * camera.frame needs.
     */
    private String png(Bitmap bitmap) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Reaches the scanner the way a user does, through the add-device and add-by-QR buttons. It
     * then builds ActivityScanQR from the intent they started and clears that intent, so later
     * checks see only what the scanner itself starts.
     */
    private static ActivityController<ActivityScanQR> openScanner(Activity central) throws Exception {
        Fixtures.press(central, central.getString(R.string.add_device));
        Fixtures.press(Phone.next(), Phone.app.getString(R.string.add_by_qr));
        ActivityController<ActivityScanQR> scan = Robolectric.buildActivity(ActivityScanQR.class, shadowOf(Phone.app).getNextStartedActivity()).setup();
        shadowOf(Phone.app).clearNextStartedActivities();
        showSurface(scan);
        return scan;
    }

    /** The camera preview's surface is created, as after the screen is shown. */
    private static void showSurface(ActivityController<ActivityScanQR> scan) {
        SurfaceView view = scan.get().findViewById(R.id.surfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(view.getHolder());
    }

    /**
     * Waits for the scanner to start an activity, then keeps the code before the camera for one
     * more second and pauses. No second activity may follow, so a code held in view opens the
     * finishing screen only once.
     */
    private static Activity scanned(ActivityController<ActivityScanQR> scan) throws Exception {
        assertTrue(Phone.waitFor(() -> shadowOf(Phone.app).peekNextStartedActivity() != null, 10000));
        Thread.sleep(1000);
        scan.pause();
        Activity next = Phone.next();
        assertNull("one screen for a code held before the camera", shadowOf(Phone.app).peekNextStartedActivity());
        return next;
    }
}
