package ba.bsmart.mbs.api_acces_layer;

import com.android.volley.Response;

public class SendIDToDeviceRequest extends CustomStringGetRequest {


    /**
     * A plain GET of the device's configuration URL; the id already travels in its query.
     */
    public SendIDToDeviceRequest(String id,
                                 String url, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }
}
