/*
 * Form-encoded POST that creates an account from a username, password, email and names. It sends
 * no Authorization header, so it works before any account is loaded in BocaStatic.
 */
package ba.bsmart.mbs.api_acces_layer;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class RegisterRequest extends CustomStringRequest {


    public RegisterRequest(String username, String password, String firstName,String lastName,String email,
                       String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super( url, listener, errorListener);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type","application/x-www-form-urlencoded");

        Map<String, String> paramMap = new HashMap<>();
        // Keys are capitalised (Username, Password, Email, FirstName, LastName), unlike the
        // lower-case keys of the other requests.
        paramMap.put("Username", username);
        paramMap.put("Password", password);
        paramMap.put("Email",email);
        paramMap.put("FirstName",firstName);
        paramMap.put("LastName",lastName);
        setHeaders(headerMap);
        setParams(paramMap);

    }
}
