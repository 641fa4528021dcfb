/*
 * POST with only a bearer token header and no parameters, so no form body is sent; the account
 * must be loaded before construction.
 */
package ba.bsmart.mbs.api_acces_layer;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class GetDevicesRequest extends CustomStringRequest {

    public GetDevicesRequest(String url, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Authorization", "Bearer "+ BocaStatic.userAccount.getToken());
        setHeaders(headerMap);
    }
}
