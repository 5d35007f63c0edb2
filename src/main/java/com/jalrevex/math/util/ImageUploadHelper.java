package com.jalrevex.math.util;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.request.ResponseCode;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the cropped photo while the result screen opens: asks the server for an upload token
 * (security/ocrtoken), then posts the image to the picture host, which answers with the image's
 * URL. The outcome of the last upload is kept, so the listener that registers for its path later
 * (after the result screen's enter animation) still gets it. Runs and answers on the main thread.
 */
public class ImageUploadHelper {

    /**
     * The token is appended URL-encoded by upload.
     */
    public static final String UPLOAD_URL = "http://ocr-cdn.homework-search.example/upload?token=";

    private static final int STATE_UPLOADING = 0;
    private static final int STATE_SUCCESS = 1;
    private static final int STATE_FAILED = 2;
    private static final int STATE_TIMEOUT = 3;

    private static final ImageUploadHelper sInstance = new ImageUploadHelper();

    public interface ImageUploadListener {
        void onSuccess(String imageUrl);

        void onFailed(String errorMessage);

        void onTimeout();
    }

    private String mImagePath;
    private int mPrintedMode;
    private int mState;
    private String mImageUrl;
    private String mErrorMessage;
    private Request mRequest;

    private ImageUploadListener mListener;
    private String mListenerPath;

    public static ImageUploadHelper getInstance() {
        return sInstance;
    }

    private ImageUploadHelper() {
    }

    /**
     * Uploads the image at path, dropping an upload still running. printedMode is 1 for the
     * full-size crop, 0 for the reduced one.
     */
    public void startUpload(String imagePath, int printedMode) {
        // Only one request is current: the token request or the upload that follows it.
        if (mRequest != null) {
            mRequest.cancel();
        }
        mImagePath = imagePath;
        mPrintedMode = printedMode;
        // Clearing the old result first makes setListener wait for this upload instead of
        // reporting the previous one.
        mState = STATE_UPLOADING;
        mImageUrl = null;
        mErrorMessage = null;
        // Every start is paired with the report's finish in finish, including token failures.
        DailyReporter.getInstance().getBaseReport().getUploadReport().start();
        try {
            mRequest = JYVolley.getInstance().newTokenRequest(JalrevexApplication.getInstance().getDeviceId_2(),
                    new UploadListener() {
                        @Override
                        public void onResponse(JSONObject json) {
                            if (json.optInt("code") == ResponseCode.SUCCESS) {
                                upload(json.optString("token"));
                            } else {
                                finish(STATE_FAILED, null, json.optString("msg"));
                            }
                        }
                    });
        } catch (JSONException e) {
            // The upload ends as failed before anything is queued; a listener already set is told
            // at once.
            finish(STATE_FAILED, null, e.getMessage());
            return;
        }
        JYVolley.getInstance().getRequestQueue().add(mRequest);
    }

    /**
     * Uploads the last image again, for the listener still waiting on it.
     */
    public void restartUpload() {
        // Does nothing before the first startUpload.
        if (mImagePath != null) {
            startUpload(mImagePath, mPrintedMode);
        }
    }

    /**
     * Makes listener the one told about the upload of imagePath; it is told at once when that
     * upload has already ended.
     */
    public void setListener(ImageUploadListener listener, String imagePath) {
        mListener = listener;
        mListenerPath = imagePath;
        // While still uploading, the listener is told from finish instead.
        if (mState != STATE_UPLOADING) {
            notifyListener();
        }
    }

    public void unsetListener(ImageUploadListener listener) {
        // Only the current listener can remove itself, so an old screen's unset does not drop a
        // newer screen's listener.
        if (mListener == listener) {
            mListener = null;
            mListenerPath = null;
        }
    }

    private void upload(String token) {
        // Captured now, so a later startUpload that changes mImagePath does not change the file
        // this request sends.
        final String path = mImagePath;
        mRequest = new JsonObjectRequest(UPLOAD_URL + Uri.encode(token), new JSONObject(), null, null) {
            @Override
            public String getBodyContentType() {
                return "image/jpeg";
            }

            // Read on the network thread, where the request is sent.
            @Override
            public byte[] getBody() {
                try {
                    RandomAccessFile file = new RandomAccessFile(path, "r");
                    byte[] data = new byte[(int) file.length()];
                    file.readFully(data);
                    file.close();
                    return data;
                } catch (IOException e) {
                    // An unreadable file posts an empty body; the server's answer then decides the
                    // outcome.
                    return new byte[0];
                }
            }

            @Override
            protected void deliverResponse(JSONObject json) {
                if (json.optInt("code") == ResponseCode.SUCCESS) {
                    finish(STATE_SUCCESS, json.optString("url"), null);
                } else {
                    finish(STATE_FAILED, null, json.optString("msg"));
                }
            }

            @Override
            public void deliverError(VolleyError error) {
                onError(error);
            }
        };
        JYVolley.getInstance().getRequestQueue().add(mRequest);
    }

    private void onError(VolleyError error) {
        // getMessage may be null; String.valueOf turns it into the text "null".
        finish(error instanceof TimeoutError ? STATE_TIMEOUT : STATE_FAILED, null, String.valueOf(error.getMessage()));
    }

    private void finish(int state, String imageUrl, String errorMessage) {
        // Cleared first, so a later startUpload does not cancel a request that has already ended.
        mRequest = null;
        mState = state;
        mImageUrl = imageUrl;
        mErrorMessage = errorMessage;
        DailyReporter.getInstance().getBaseReport().getUploadReport().finish(state == STATE_SUCCESS);
        notifyListener();
    }

    private void notifyListener() {
        // A result for another image is not delivered, but it is kept for a later setListener with
        // that path.
        if (mListener == null || mListenerPath == null || !mListenerPath.equals(mImagePath)) {
            return;
        }
        if (mState == STATE_SUCCESS) {
            mListener.onSuccess(mImageUrl);
        } else if (mState == STATE_TIMEOUT) {
            mListener.onTimeout();
        } else {
            // Any state other than success or timeout is reported as a failure.
            mListener.onFailed(mErrorMessage);
        }
    }

    /**
     * The token request's answers: the response is handled where it is made, errors end the upload.
     */
    private abstract class UploadListener implements Response.ResponseListener<JSONObject> {
        @Override
        public void onErrorResponse(VolleyError error) {
            onError(error);
        }
    }
}
