/*
 * Base POST request for plain-text responses, used by the account and device requests, which call
 * the three-argument constructor and then set form headers and parameters. When headers or params
 * are null, Volley's defaults apply. A server error body becomes the message of the error handed
 * to the error listener.
 */
package ba.bsmart.mbs.api_acces_layer;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class CustomStringRequest extends StringRequest {
    private Map<String, String> params;
    private Map<String, String> headers;


    public CustomStringRequest(Map<String, String> headerMap,Map<String, String> paramMap, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.params = paramMap;
        this.headers = headerMap;
        // With a retry limit of -1, Volley's DefaultRetryPolicy does not retry a failed attempt.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(1000,    // 1 sec
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        this.setRetryPolicy(retryPolicy);
    }

    public CustomStringRequest( String url
            , Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        // Both assignments copy a field onto itself, so both fields stay null until setHeaders or
        // setParams runs, which the subclasses do right after calling this constructor.
        this.params = params;
        this.headers = headers;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        this.setRetryPolicy(retryPolicy);
    }
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }
    public void setHeaders(Map<String, String> headers){
        this.headers = headers;
    }

    public void setParams(Map<String,String> params){
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // With null params Volley's default applies, so no form body is produced, as with
        // GetDevicesRequest.
        return params != null ? params : super.getParams();
    }

    @Override
    protected void deliverResponse(String response) {
        super.deliverResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return super.parseNetworkResponse(response);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        if(volleyError.networkResponse != null && volleyError.networkResponse.data != null){
            // The new error has the body text, decoded with the default charset, as its message
            // but no networkResponse, so listeners lose the status code.
            volleyError = new VolleyError(new String(volleyError.networkResponse.data));
        }

        return volleyError;
    }
}
