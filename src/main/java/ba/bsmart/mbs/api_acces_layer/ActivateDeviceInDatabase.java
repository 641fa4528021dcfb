/*
 * Builds a form-encoded POST that sends the MAC under the deviceId key, authorized with the
 * logged-in account's bearer token.
 */
package ba.bsmart.mbs.api_acces_layer;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class ActivateDeviceInDatabase extends CustomStringRequest {


    public ActivateDeviceInDatabase(String mac,
                                    String url, Response.Listener<String> listener,
                                    Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        // The token is read here, so BocaStatic.userAccount must already be set when the request
        // is constructed.
        headerMap.put("Authorization", "Bearer "+ BocaStatic.userAccount.getToken());

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("deviceId", mac);
        setHeaders(headerMap);
        setParams(paramMap);
    }

}
