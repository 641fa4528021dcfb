/*
 * Form-encoded POST that registers a device by MAC and type, authorized with the account's bearer
 * token.
 */
package ba.bsmart.mbs.api_acces_layer;

import ba.bsmart.mbs.Devices.DeviceTypes;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class CreateDeviceSMRequest extends CustomStringRequest {


    public CreateDeviceSMRequest(String mac, DeviceTypes deviceType,
                                 String url, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        headerMap.put("Authorization", "Bearer "+ BocaStatic.userAccount.getToken());

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("Mac", mac);
        // The type is sent as the decimal text of its numeric value, so a value of 3 becomes "3".
        // The keys Mac and DeviceType are capitalised, unlike the deviceId key used by the other
        // device requests.
        paramMap.put("DeviceType", ""+deviceType.getValue());
        setHeaders(headerMap);
        setParams(paramMap);
    }
}
