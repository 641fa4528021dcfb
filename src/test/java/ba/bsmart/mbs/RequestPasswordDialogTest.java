/*
 * Exercises the Wi-Fi password dialog on a plain activity, where the connect listener records each
 * password it receives in connected. One test toggles visibility, and each click must flip both
 * the masking and the toggle label while the cursor stays at index 2. The other test checks that
 * Connect hands over the typed text and keeps the dialog open, and that Cancel closes it without
 * another call.
 */
package ba.bsmart.mbs;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import ba.bsmart.mbs.CustomDialogs.RequestPasswordDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestPasswordDialogTest {
    private RequestPasswordDialog dialog;
    /**
     * Holds one entry per Connect press, in order.
     */
    private final List<String> connected = new ArrayList<>();

    @Before
    public void show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new RequestPasswordDialog(activity, "HomeWiFi");
        dialog.setBtnConnectClickListener(v -> connected.add(dialog.getPassword()));
        dialog.show();
    }

    @Test
    public void showPasswordTogglesMaskingAndLabelKeepingTheCursor() {
        EditText password = dialog.findViewById(R.id.editTextReqPassword);
        TextView toggle = dialog.findViewById(R.id.txtReqShowPsw);
        password.setText("abc123");
        // The cursor is placed mid-text at index 2, so a toggle that moved it to the start or the
        // end would fail the check.
        password.setSelection(2);
        toggle.performClick();
        assertNull(password.getTransformationMethod());
        assertEquals("Hide password", toggle.getText().toString());
        assertEquals(2, password.getSelectionStart());
        toggle.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("Show password", toggle.getText().toString());
        assertEquals(2, password.getSelectionStart());
    }

    @Test
    public void connectHandsThePasswordToTheListenerAndLeavesTheDialogOpenWhileCancelClosesIt() {
        ((EditText) dialog.findViewById(R.id.editTextReqPassword)).setText("wifi pass");
        dialog.findViewById(R.id.btnReqConnect).performClick();
        assertEquals("[wifi pass]", connected.toString());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnReqCancel).performClick();
        assertFalse(dialog.isShowing());
        // Still one entry, because Cancel must not call the connect listener.
        assertEquals(1, connected.size());
    }
}
