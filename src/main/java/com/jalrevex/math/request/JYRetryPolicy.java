/*
 * DefaultRetryPolicy presets. The no-argument and one-argument constructors read the initial
 * timeout from TimeoutUtil and use a backoff multiplier of 1, which in DefaultRetryPolicy doubles
 * the timeout on each retry, e.g. 2500 ms then 5000 ms.
 */
package com.jalrevex.math.request;

import com.android.volley.DefaultRetryPolicy;
import com.jalrevex.math.util.TimeoutUtil;

public class JYRetryPolicy extends DefaultRetryPolicy {

    public static final int JY_DEFAULT_TIMEOUT_MS = 2500;

    public static final int JY_DEFAULT_MAX_RETRIES = 1;

    public static final float JY_DEFAULT_BACKOFF_MULT = 1f;

    public JYRetryPolicy() {
        this((int) TimeoutUtil.getTimeoutMillis(), JY_DEFAULT_MAX_RETRIES, JY_DEFAULT_BACKOFF_MULT);
    }

    /**
     * A maxRetriesCount of 0 gives a single attempt with no retry.
     */
    public JYRetryPolicy(int maxRetriesCount){
        this((int) TimeoutUtil.getTimeoutMillis(), maxRetriesCount, JY_DEFAULT_BACKOFF_MULT);
    }

    public JYRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }
}
