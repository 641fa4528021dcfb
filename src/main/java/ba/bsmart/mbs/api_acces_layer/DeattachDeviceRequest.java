/*
 * Form-encoded POST that sends a device ID under deviceId with the account's bearer token, built
 * the same way as the attach request.
 */
package ba.bsmart.mbs.api_acces_layer;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class DeattachDeviceRequest extends CustomStringRequest {


    public DeattachDeviceRequest(String deviceID,
                                 String url, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        // Needs BocaStatic.userAccount to be set at construction, because the token is fixed into
        // the header at that point.
        headerMap.put("Authorization", "Bearer "+ BocaStatic.userAccount.getToken());

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("deviceId", deviceID);
        setHeaders(headerMap);
        setParams(paramMap);
    }
}
