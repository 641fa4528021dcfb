package ba.bsmart.mbs.api_acces_layer;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest extends CustomStringRequest {


    /**
     * Login with a stored token: no form params, the token goes into the Bearer header.
     */
    public LoginRequest(String token,
                        String url, Response.Listener<String> listener,
                        Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Authorization", "Bearer "+ token);
        setHeaders(headerMap);
    }

    /**
     * Login with username and password as form fields; no Authorization header.
     */
    public LoginRequest(String username, String password,
                        String url, Response.Listener<String> listener,
                        Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("Username", username);
        paramMap.put("Password", password);
        setHeaders(headerMap);
        setParams(paramMap);
    }
}
