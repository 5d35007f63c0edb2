package com.android.volley;

/**
 * The answer could not be parsed.
 */
public class ParseError extends VolleyError {

    /**
     * The cause is the exception thrown while parsing, e.g. bad JSON.
     */
    public ParseError(Throwable cause) {
        super(cause);
    }
}
