/*
 * Builds the rename request's headers and form params once, in the constructor, and hands both to
 * CustomStringRequest.
 */
package ba.bsmart.mbs.api_acces_layer;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class RenameDeviceRequest extends CustomStringRequest {


    /**
     * Posts the device ID and the new name as form fields with the Bearer token.
     */
    public RenameDeviceRequest(String deviceID, String newName,
                               String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        // The token is read when the request is built, so a user must already be logged in; a null
        // BocaStatic.userAccount makes this line throw.
        headerMap.put("Authorization", "Bearer "+ BocaStatic.userAccount.getToken());

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("deviceId", deviceID);
        paramMap.put("name", newName);
        setHeaders(headerMap);
        setParams(paramMap);
    }
}
