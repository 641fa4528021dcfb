/*
 * Form-encoded POST that sends the old and new password as oldPassword and newPassword, authorized
 * with the current account's bearer token.
 */
package ba.bsmart.mbs.api_acces_layer;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordRequest extends CustomStringRequest {


    public ChangePasswordRequest(String oldPassword, String newPassword,
                                 String url, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        // Needs BocaStatic.userAccount to be set when the request is built, because the token is
        // copied into the header here.
        headerMap.put("Authorization", "Bearer "+ BocaStatic.userAccount.getToken());

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("oldPassword", oldPassword);
        paramMap.put("newPassword", newPassword);
        setHeaders(headerMap);
        setParams(paramMap);
    }
}
