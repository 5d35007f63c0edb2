/*
 * Process-wide factory for the app's HTTP requests. One lazily created instance owns a Volley
 * RequestQueue bound to the application and a fixed server base URL that most builders prefix to
 * their path. Each builder only constructs and configures a Request and never enqueues it, so the
 * caller must add the result to getRequestQueue() for it to run. JSON endpoints use
 * JsonObjectRequest, which gets the caller's listener as both success and error listener, or
 * JYRequest. Form posts use anonymous JYRequest subclasses that supply getParams, and most
 * requests turn off Volley's response cache.
 */
package com.jalrevex.math.request;

import android.content.res.Resources;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.jalrevex.math.module.User;
import com.jalrevex.math.util.Utils;
import com.zyt.common.util.Maps;
import com.zyt.common.util.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JYVolley{

    /**
     * Begins with & so it can only follow a query parameter that is already in the URL.
     */
    public static final String API_VERSION = "&v=2";
    /**
     * Sent as the id query parameter of the OCR token request.
     */
    public static final String APP_ID = "YOUR_APP_ID";

    public static final boolean DEBUG_ENABLED = false;


    private final RequestQueue mRequestQueue;
    /**
     * Ends with a slash, so builders append paths without a leading one.
     */
    private final String mServer;

    /**
     * The holder class is initialized by the JVM only on the first call here, so the queue is
     * created once, on demand, with no explicit locking.
     */
    public static JYVolley getInstance(){
        return JYVolleyHolder.INSTANCE;
    }

    private JYVolley() {
        // The application instance serves as the context, so the queue lives for the process
        // rather than for one screen.
        mRequestQueue = Volley.newRequestQueue(JalrevexApplication.getInstance());
        mServer = "https://www.homework-api.example/";
    }

    private static class JYVolleyHolder {
        private static final JYVolley INSTANCE = new JYVolley();
    }

    public RequestQueue getRequestQueue(){
        return mRequestQueue;
    }

    public Request checkUpdateRequest(Response.ResponseListener listener){
        // With zero retries this makes one attempt using the TimeoutUtil timeout. A null body
        // makes JsonObjectRequest use GET.
        return new JsonObjectRequest(mServer+"client/forceupdate",null,listener,listener).setShouldCache(false).setRetryPolicy(new JYRetryPolicy(0));
    }

    public Request newHtmlRequest(String url, Response.ResponseListener listener){
        // GET of an arbitrary absolute URL; the body is delivered as a String, and one retry is
        // allowed.
        return new StringRequest(url, listener, listener).setShouldCache(false).setRetryPolicy(new JYRetryPolicy());
    }

    public Request newTokenRequest(String sn, Response.ResponseListener listener) throws JSONException {
        // sn goes into the URL as given, so it must already be URL-safe. This request keeps
        // Volley's default caching and retry policy.
        return new JsonObjectRequest(mServer+"security/ocrtoken?id="+APP_ID+"&sn="+sn,null,listener,listener);
    }

    public Request newJYTokenRequest(String sn, Response.ResponseListener listener) throws JSONException {
        // A non-null body makes JsonObjectRequest send a POST whose JSON body holds the single
        // field sn.
        final JSONObject params = new JSONObject().put("sn",sn);
        return new JsonObjectRequest(mServer + "security/jytoken", params, listener, listener);
    }

    public Request newJYReportRequest(JSONObject jsonObject, Response.ResponseListener listener){
        // POST whose body is the caller's JSONObject; if that object is null, JsonObjectRequest
        // falls back to GET.
        return new JsonObjectRequest(mServer + "app/report", jsonObject, listener, listener).setShouldCache(false).setInMemory(true);
    }

    public Request checkNewSplashRequest(String url, Response.ResponseListener listener){
        // url is a path segment under app/splash/, not a full URL, e.g. "v3" requests
        // app/splash/v3.
        return new JsonObjectRequest(mServer + "app/splash/"+url,null,listener,listener).setShouldCache(false).setRetryPolicy(new JYRetryPolicy());
    }

    public Request lotteryRequest(String query, Response.ResponseListener listener){
        // query is inserted as a raw query string and must already be encoded key=value pairs.
        return new JsonObjectRequest(mServer+ "activity/lottery?"+query,null,listener,listener);
    }

    public Request profileRequest(String query, Response.ResponseListener listener){
        // As with lotteryRequest, query is appended raw after the question mark.
        return  new JsonObjectRequest(mServer+ "activity/profile?"+query,null,listener,listener);
    }

    public Request checkShowGuiderRequest(Response.ResponseListener listener){
        return new JsonObjectRequest(mServer + "api/showguide",null,listener,listener);
    }

    /**
     * Builds the filtered search URL. pn is a zero-based page index turned into the server's
     * one-based pi: pn 0 gives pi=1, pn 4 gives pi=5, and any negative pn also gives pi=1. A ps of
     * zero or less falls back to 10 results per page.
     */
    public Request searchCompositionRequest(String keyword,String subject,String grade,String wordCount,int pn,int ps,Response.ResponseListener listener){
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // reached in practice; if it were, keyword would be sent as given.
            keyword = URLEncoder.encode(keyword,"UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        StringBuilder builder = new StringBuilder(mServer);
        builder.append("api/search/filter?")
                .append("q=").append(keyword)
                .append("&pi=").append(pn>=0?pn+1:1)
                .append("&ps=").append(ps<=0?10:ps)
                .append("&sid=").append(99).append("&dt=").append(1);
        // Null or empty filters are left out of the URL; grade and subject are appended without
        // encoding.
        if(!TextUtils.isEmpty(grade)){
            builder.append("&gr=").append(grade);
        }

        if(!TextUtils.isEmpty(subject)){
            builder.append("&gd=").append(subject);
        }

        // wordCount must have the form "low,high": "300,500" adds wcl=300&wch=500, while "300" or
        // "1,2,3" split into 1 or 3 parts and add no word-count bounds.
        if(!TextUtils.isEmpty(wordCount)){
            String splitArr[] = wordCount.split(",");
            if(splitArr.length == 2){
               builder.append("&wcl=").append(splitArr[0]);
               builder.append("&wch=").append(splitArr[1]);
            }
        }
        builder.append("&clear=").append("true");
        builder.append(API_VERSION);
        // This DefaultRetryPolicy uses Volley's own defaults rather than the TimeoutUtil timeout.
        return new JsonObjectRequest(builder.toString(),null,listener,listener).setShouldCache(false).setInMemory(true).setRetryPolicy(new DefaultRetryPolicy());
    }

    public Request sendVerificationCode(final String telNumber, final String type, Response.ResponseListener listener) {
        // Volley calls getParams when it builds the body of this POST and form-encodes the
        // returned map.
        Request request = new JYRequest(Request.Method.POST, mServer + "account/sms/send", listener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // A fresh map is built on every getParams call, so the signature is computed again
                // each time the body is built.
                final Map<String, String> params = new Maps.Builder<String, String>(Maps.<String, String>newHashMap()).build();
                params.put("op", String.valueOf(true));
                params.put("number", telNumber);
                params.put("type", type);
                params.put("change", String.valueOf(false));
                params.put("key", "android");
                // The signature is computed over the five fields before sign is inserted, so it
                // never covers itself; a field added after this line would not be part of the
                // signed set.
                String sign = Utils.sign(params);
                params.put("sign", sign);
                return params;
            }
        };
        request.setShouldCache(false).setInMemory(true);
        return request;
    }

    public Request checkAndRegistAction(final String telNumber, final String vCode, final String pwd, Response.ResponseListener listener) {
        // Same form-POST pattern as sendVerificationCode but without a signature; the captured
        // final arguments are read when the body is built.
        Request request = new JYRequest(Request.Method.POST, mServer + "account/sms/checkAndRegist", listener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("number", telNumber);
                params.put("code", vCode);
                params.put("pwd", pwd);
                return params;
            }
        };
        request.setShouldCache(false).setInMemory(true);
        return request;
    }

    public Request checkMiguModifyPasAction(final String telNumber, final String vCode, final String pwd, Response.ResponseListener listener) {
        Request request = new JYRequest(Request.Method.POST, mServer + "account/sms/miguModifyPas", listener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("number", telNumber);
                params.put("code", vCode);
                // The password is sent under newPwd here, where the other account posts use pwd.
                params.put("newPwd", pwd);
                return params;
            }
        };
        request.setShouldCache(false).setInMemory(true);
        return request;
    }

    public Request miguLoginAction(final String telNumber, final String pwd, Response.ResponseListener listener) {
        Request request = new JYRequest(Request.Method.POST, mServer + "/ajax/user/miguLogin", listener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("number", telNumber);
                params.put("pwd", pwd);
                return params;
            }
        };
        request.setShouldCache(false).setInMemory(true);
        return request;
    }

    public Request checkVerificationCode(final String telNumber, final String vCode,
                                         final double latitude, final double longitude, final String oldMobile, Response.ResponseListener listener) {
        Request request = new JYRequest(Request.Method.POST, mServer + "account/sms/check", listener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("number", telNumber);
                params.put("code", vCode);
                // Coordinates are formatted with String.valueOf, e.g. 39.9 becomes "39.9" and
                // 0.00001 becomes "1.0E-5".
                params.put("latitude", String.valueOf(latitude));
                params.put("longitude", String.valueOf(longitude));
                params.put("old", oldMobile);
                return params;
            }
        };
        request.setShouldCache(false).setInMemory(true);
        return request;
    }

    /**
     * Provinces, then cities by province id, then districts by city id; each id is appended as a
     * path segment. The two-argument JYRequest constructor issues a GET.
     */
    public Request getProvincesInfo(Response.ResponseListener listener) {
        return new JYRequest(mServer + "loc/pro", listener).setShouldCache(false).setInMemory(true);
    }

    public Request getCitiesInfo(String proId, Response.ResponseListener listener) {
        return new JYRequest(mServer + "loc/city/" + proId, listener).setShouldCache(false).setInMemory(true);
    }

    public Request getDistrictsInfo(String cityId, Response.ResponseListener listener) {
        return new JYRequest(mServer + "loc/area/" + cityId, listener).setShouldCache(false).setInMemory(true);
    }

    public Request getSchoolsInfo(String code, int schoolLevel, Response.ResponseListener listener) {
        // schoolLevel becomes the category query parameter, e.g. code "110101" and level 2 give
        // loc/school/110101?category=2.
        return new JYRequest(mServer + "loc/school/" + code + "?category=" + schoolLevel, listener).setShouldCache(false).setInMemory(true);
    }

    public Request getTextbookInfo(Response.ResponseListener listener) {
        // Requests the server base URL itself, with no path appended.
        return new JYRequest(mServer, listener).setShouldCache(false).setInMemory(true);
    }

    public Request updateUserInfo(User user, Response.ResponseListener listener) {
        final Resources resource = JalrevexApplication.getInstance().getResources();
        // Fallback text passed to Strings.isNull for every field except avatar, which gets an
        // empty string instead.
        final String noChoose = resource.getString(R.string.no_choose);

        JSONObject params = new JSONObject();
        try {
            params.put("phoneNumber", Strings.isNull(user.mMobile, noChoose)).
                    put("userNickName", Strings.isNull(user.mNickName, noChoose)).
                    put("province", Strings.isNull(user.mProvince, noChoose)).
                    put("city", Strings.isNull(user.mCity, noChoose)).
                    put("district", Strings.isNull(user.mDistrict, noChoose)).
                    put("school", Strings.isNull(user.mSchool, noChoose)).
                    put("gender", Strings.isNull(user.mGender, noChoose)).
                    put("email", Strings.isNull(user.mEmail, noChoose)).
                    put("grade", Strings.isNull(user.mGrade, noChoose)).
                    put("avatar", Strings.isNull(user.mAvatar, "")).
                    put("areaCode", Strings.isNull(user.mCode, noChoose)).
                    put("birthday", Strings.isNull(user.mBirthday, noChoose));

        } catch (JSONException e) {
            // If a put throws, the chain stops there and the request is still sent with only the
            // fields put before the failure.
            e.printStackTrace();
        }
        // A non-null JSON body makes JsonObjectRequest send this as a POST.
        return new JsonObjectRequest(mServer + "account/update", params, listener, listener)
                .setShouldCache(false).setInMemory(true);
    }

    public Request getBannerInfo(String cityCode, Response.ResponseListener listener) {
        // cityCode is concatenated straight after v=1 with no separator, so any parameter it
        // carries must start with its own &.
        return new JYRequest(mServer + "app/banners?platform=android&dpi=xh&v=1"+cityCode, listener).setShouldCache(false).setInMemory(true);
    }

    public Request appUpdateVersion(Response.ResponseListener<JSONObject> listener) {
        // Fixed absolute URL on a different host, not built from mServer.
        return new JYRequest("https://www.app-updates.example/download/app/version?channel=zyt", listener).setShouldCache(false).setInMemory(true);
    }
}
