package ba.bsmart.mbs.api_acces_layer;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue, built on the application context so no Activity is kept.
 */
public class RQSingleton {
    private static RQSingleton instance;
    private RequestQueue requestQueue;

    private RQSingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized RQSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new RQSingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
