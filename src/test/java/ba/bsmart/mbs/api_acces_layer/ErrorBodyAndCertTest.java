/*
 * Tests two helpers of the API access layer. Both string request classes turn an error answer's
 * body into the error message and pass errors without an answer on unchanged. URLConvertor writes
 * the raw a.pem certificate as three decimal digits per byte.
 */
package ba.bsmart.mbs.api_acces_layer;

import android.app.Application;

import ba.bsmart.mbs.helper.URLConvertor;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ErrorBodyAndCertTest {

    @Test
    public void theAnswerBodyBecomesTheErrorMessageInBothRequestKinds() {
        // Both request kinds are given the same error so their parsing can be compared side by
        // side.
        VolleyError taken = new VolleyError(new NetworkResponse(409, "USERNAME_TAKEN".getBytes(), Collections.emptyMap(), false));
        assertEquals("USERNAME_TAKEN", new CustomStringRequest("http://localhost/", null, null).parseNetworkError(taken).getMessage());
        assertEquals("USERNAME_TAKEN", new CustomStringGetRequest("http://localhost/", null, null).parseNetworkError(taken).getMessage());
    }

    @Test
    public void anErrorWithoutAnAnswerIsPassedOnAsItIs() {
        // This error carries no NetworkResponse, so there is no body to read and the same object
        // must come back.
        VolleyError timeout = new VolleyError("timeout");
        assertSame(timeout, new CustomStringRequest("http://localhost/", null, null).parseNetworkError(timeout));
        assertSame(timeout, new CustomStringGetRequest("http://localhost/", null, null).parseNetworkError(timeout));
    }

    @Test
    public void theCertificateGoesAsThreeDigitsPerByte() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] pem = Files.readAllBytes(Paths.get("src/main/res/raw/a.pem"));
        String safe = URLConvertor.getUrlSafeCert(app);
        assertEquals(pem.length, URLConvertor.getCertByteLenght(app));
        assertEquals(3 * pem.length, safe.length());
        // Each byte is taken unsigned with & 0xff, giving 0 to 255, and padded to three digits, so
        // a byte of 10 must appear as 010.
        for (int i = 0; i < pem.length; i++) assertEquals(pem[i] & 0xff, Integer.parseInt(safe.substring(3 * i, 3 * i + 3)));
    }
}
