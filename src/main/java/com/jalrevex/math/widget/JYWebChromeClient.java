/*
 * WebChromeClient whose console hook only defers to the platform default; TAG and
 * ENABLE_CONSOLE_LOG are not read in this class.
 */
package com.jalrevex.math.widget;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class JYWebChromeClient extends WebChromeClient {

    public static final String TAG = "JYWebChromeClient";

    public static final boolean ENABLE_CONSOLE_LOG = false;

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return super.onConsoleMessage(consoleMessage);
    }
}
