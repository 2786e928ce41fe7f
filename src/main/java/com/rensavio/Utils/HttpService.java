package com.rensavio.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.rensavio.StaticContext;

import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The API's address, the shared HTTP clients and the URLs that Settings holds for the web actions.
 */
public class HttpService {
    // The API's authenticate endpoint. It points at the API server on this machine.
    public static String API_URL = "http://localhost:8080/api/authenticate";

    private static String mDeviceID = "";
    private static OkHttpClient mHttpClient;
    private static OkHttpClient mHttpClientClearText;

    public static void setDeviceID(Context context) {
        // A device always has an ANDROID_ID; a host without one sends "null".
        mDeviceID = String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static synchronized OkHttpClient getHttpClient() {
        if (mHttpClient == null)
            mHttpClient = new OkHttpClient();
        return mHttpClient;
    }

    /**
     * The client for the news, which may be served over plain http.
     */
    public static synchronized OkHttpClient getHttpClientClearText() {
        if (mHttpClientClearText == null)
            mHttpClientClearText = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                    .build();
        return mHttpClientClearText;
    }

    public static Request getAuthenticateRequest(String url, String username, String password) {
        FormBody body = new FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .add("device", mDeviceID)
                .build();
        return new Request.Builder().url(url).post(body).build();
    }

    /**
     * Opens the URL that Settings holds under key in the browser. A missing key opens nothing.
     */
    public static void performAction(Activity activity, String key) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StaticContext.Settings.getString(key)));
            activity.startActivity(intent);
        } catch (Exception ignored) { }
    }
}
