/*
 * Volley retry policy that allows a single attempt with a fixed 200000 ms (200 s) timeout. retry
 * rethrows the error at once, so Volley hands the first failure to the error listener.
 */
package ba.bsmart.mbs.api_acces_layer;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

public class MyRetryPolicyWithoutRetry implements RetryPolicy {
    /**
     * The current timeout in milliseconds.
     */
    private static final int CONNECTION_TIME_OUT = 200000;

    @Override
    public int getCurrentTimeout() {
        return CONNECTION_TIME_OUT;
    }

    @Override
    public int getCurrentRetryCount() {
        return 0;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        throw error;
    }
}
