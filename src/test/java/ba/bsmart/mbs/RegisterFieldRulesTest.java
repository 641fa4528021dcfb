/*
 * Checks the registration form's field rules directly. fill writes the six fields in FIELDS order
 * and calls onReg, and errors reads each field's error back in that order. expect compares the
 * result with string resources, where 0 stands for no error. Limits are probed on both sides: a
 * surname of 15 letters passes where 16 fail, and a password of 20 characters passes where 21
 * fail.
 */
package ba.bsmart.mbs;

import android.widget.EditText;

import ba.bsmart.mbs.Activity.ActivityRegister;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RegisterFieldRulesTest {
    private static final int[] FIELDS = {R.id.et_name, R.id.et_surname, R.id.et_email, R.id.et_username, R.id.et_password, R.id.et_confirm_password};
    private static final String LONG16 = "Abcdefghijklmnop", LONG15 = "Abcdefghijklmno";
    private ActivityRegister screen;

    @Before
    public void open() {
        screen = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        // The main looper advances 1.5 s after setup, and expect advances it 1.1 s after each
        // check. As a result every press comes more than a second after the one before, except the
        // back-to-back fills in aSecondPressWithinASecondIsIgnored.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }

    private void fill(String... values) {
        for (int i = 0; i < FIELDS.length; i++) ((EditText) screen.findViewById(FIELDS[i])).setText(values[i]);
        screen.onReg(null);
    }

    private List<String> errors() {
        List<String> errors = new ArrayList<>();
        for (int field : FIELDS) {
            CharSequence error = ((EditText) screen.findViewById(field)).getError();
            errors.add(error == null ? null : error.toString());
        }
        return errors;
    }

    private void expect(int... messages) {
        List<String> expected = new ArrayList<>();
        for (int message : messages) expected.add(message == 0 ? null : screen.getString(message));
        assertEquals(expected, errors());
        // Each case must be stopped by field errors alone, with no dialog shown.
        assertNull(ShadowDialog.getLatestDialog());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void anEmptyFormMarksEveryFieldButTheMatchingEmptyConfirmation() {
        fill("", "", "", "", "", "");
        // The empty confirmation equals the empty password, so only the password is flagged, for
        // its length.
        expect(R.string.at_least_3, R.string.at_least_3, R.string.valid_email_address, R.string.at_least_3, R.string.between_4_10, 0);
    }

    @Test
    public void tooLongNamesWrongCharactersShortPasswordAndMismatch() {
        fill(LONG16, "Ab1", "ana@example", "ab-c", "12345", "12346");
        expect(R.string.name_max_len, R.string.not_letters, R.string.valid_email_address, R.string.not_letters_numbers_underscores,
                R.string.between_4_10, R.string.password_do_not_match);
    }

    @Test
    public void theOtherSideOfEachLimitAndAUsernameNotStartingWithALetter() {
        fill("Ab", LONG16, "ana@example.com", "1ana", "123456", "123456");
        expect(R.string.at_least_3, R.string.name_max_len, 0, R.string.doesnt_start_with_letter, 0, 0);
        fill("Ana", LONG15, "ana@example.com", "a_1", "123456789012345678901", "123456789012345678901");
        expect(0, 0, 0, 0, R.string.between_4_10, 0);
        fill("Ana1", "Abc", "ana@example.com", "a_1", "12345678901234567890", "12345678901234567890x");
        expect(R.string.not_letters, 0, 0, 0, 0, R.string.password_do_not_match);
    }

    @Test
    public void aSecondPressWithinASecondIsIgnored() {
        fill(LONG16, "Anic", "ana@example.com", "ana", "secret1", "secret1");
        fill("Ana", "Anic", "", "ana", "secret1", "secret1");
        // No looper time passes between the two fills, so the second onReg is ignored. The
        // name-too-long error from the first press stays, and the empty email of the second fill
        // is never flagged.
        expect(R.string.name_max_len, 0, 0, 0, 0, 0);
    }
}
