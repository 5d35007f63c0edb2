package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

    /**
     * A queue whose disk cache lives in the "volley" folder of the context's cache dir.
     */
    public static RequestQueue newRequestQueue(Context context) {
        // Each call builds a separate queue with its own threads and memory cache.
        return new RequestQueue(new File(context.getCacheDir(), "volley"));
    }
}
