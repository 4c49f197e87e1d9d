/*
 * Builds one HTTP request from a URL, headers and an optional JSON body, then runs it off the
 * caller's thread through the shared Networking runner. Setters belong before get or post, because
 * the queued task reads the headers and body only when it runs. The task opens the connection,
 * writes any body, reads the status and body, and reports to the callback. onComplete covers every
 * status and onError covers any exception.
 */
package com.bravotra.android.core.networking;

import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.Networking;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request, run on Networking's threads.
 */
public class BravoTraRequest {

    private final String mUrl;
    /**
     * Headers are sent in insertion order; setting the same name again replaces its value.
     */
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private byte[] mData = null;

    public BravoTraRequest(String url) {
        mUrl = url;
    }

    public void setHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public void setData(JSONObject data) {
        // The body is encoded as UTF-8 once, here; a later call replaces it.
        mData = data.toString().getBytes(StandardCharsets.UTF_8);
    }

    public void get(AsyncCallback callback) {
        send("GET", callback);
    }

    public void post(AsyncCallback callback) {
        send("POST", callback);
    }

    private void send(final String method, final AsyncCallback callback) {
        Networking.sharedInstance(null).run(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(mUrl).openConnection();
                    conn.setRequestMethod(method);
                    // 15-second limits on connecting and on each read; a timeout is caught and
                    // reaches onError.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    for (Map.Entry<String, String> h : mHeaders.entrySet()) {
                        // the connection sets the length itself
                        if (!h.getKey().equalsIgnoreCase("Content-Length")) {
                            conn.setRequestProperty(h.getKey(), h.getValue());
                        }
                    }
                    if (mData != null) {
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        out.write(mData);
                        out.close();
                    }
                    int code = conn.getResponseCode();
                    // From status 400 up, the body comes from the error stream, which may be null
                    // and then leaves an empty byte array.
                    InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    byte[] body = new byte[0];
                    if (in != null) {
                        body = MFXUtils.readAll(in);
                        in.close();
                    }
                    if (callback != null) callback.onComplete(code, body, conn.getHeaderFields());
                } catch (Exception e) {
                    if (callback != null) callback.onError(e);
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }
}
