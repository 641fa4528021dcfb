package ba.bsmart.mbs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the add-device job tests: buttons pressed by their text, the Wi-Fi password dialog. */
public class AddDeviceSteps {

    /** Presses start on a smart-config screen and answers the Wi-Fi password dialog. */
    public static void startSmartConfig(Activity screen, String password) {
        screen.findViewById(R.id.btnStartSmartConfiguration).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextReqPassword)).setText(password);
        dialog.findViewById(R.id.btnReqConnect).performClick();
    }

    /** Presses OK on the alert dialog shown last. */
    public static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
