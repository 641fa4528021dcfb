/*
 * Volley GET request for plain-text responses whose headers and parameters can be supplied up
 * front or set later, falling back to Volley's defaults when left null. An error response that
 * carries a body is turned into a VolleyError whose message is that body text.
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

public class CustomStringGetRequest extends StringRequest {
    private Map<String, String> params;
    private Map<String, String> headers;


    public CustomStringGetRequest(Map<String, String> headerMap,Map<String, String> paramMap, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        this.params = paramMap;
        this.headers = headerMap;
        // Timeout of 1000 ms with a retry limit of -1. Volley's DefaultRetryPolicy allows a retry
        // only while the attempt count stays within the limit, so a failed attempt is never
        // retried.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(1000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        this.setRetryPolicy(retryPolicy);
    }

    public CustomStringGetRequest( String url
            , Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        // Both assignments copy a field onto itself, so headers and params stay null until
        // setHeaders or setParams is called.
        this.params = params;
        this.headers = headers;
        // Same no-retry policy as the other constructor, but with an initial timeout of 0 ms.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        this.setRetryPolicy(retryPolicy);
    }
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null headers fall back to Volley's default headers.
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
        // The replacement error keeps only the body text, decoded with the platform default
        // charset, as its message; the status code and networkResponse are not carried over.
        // Errors without a body pass through unchanged.
        if(volleyError.networkResponse != null && volleyError.networkResponse.data != null){
            VolleyError error = new VolleyError(new String(volleyError.networkResponse.data));
            error.printStackTrace();
            volleyError = error;
        }

        return volleyError;
    }
}
