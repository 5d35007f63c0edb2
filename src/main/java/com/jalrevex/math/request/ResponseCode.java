/*
 * Integer result codes: two plain outcomes and two variants named for showing a toast.
 */
package com.jalrevex.math.request;

public interface ResponseCode {
    public static final int ERROR = 0;
    public static final int SUCCESS = 1;
    public static final int ERROR_WITH_TOAST = -1;
    public static final int SUCCESS_WITH_TOAST = 2;
}
