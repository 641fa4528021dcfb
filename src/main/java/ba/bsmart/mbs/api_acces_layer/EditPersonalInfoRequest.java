/*
 * Form-encoded POST that sends firstName and lastName, authorized with the logged-in account's
 * bearer token.
 */
package ba.bsmart.mbs.api_acces_layer;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class EditPersonalInfoRequest extends CustomStringRequest {


    public EditPersonalInfoRequest(String firstName, String lastName,
                                   String url, Response.Listener<String> listener,
                                   Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        // The token is copied when the request is built, so an account must already be loaded.
        headerMap.put("Authorization", "Bearer "+ BocaStatic.userAccount.getToken());

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("firstName", firstName);
        paramMap.put("lastName", lastName);
        setHeaders(headerMap);
        setParams(paramMap);
    }
}
