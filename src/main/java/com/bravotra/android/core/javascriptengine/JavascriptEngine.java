package com.bravotra.android.core.javascriptengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravotra.android.core.Constants;
import com.bravotra.android.core.DLog;

import org.json.JSONObject;

/**
 * A page run in a WebView. The page is loaded on the next turn of the main looper, so a subclass
 * constructor can add its JavaScript interfaces first; the engine is ready once the page finished.
 */
public class JavascriptEngine {

    public interface OnReadyCallback {
        void onReady(JavascriptEngine engine);
    }

    public static class JavascriptEngineInitException extends Exception {
        public JavascriptEngineInitException(String message) {
            super(message);
        }
    }

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WebView mWebView;
    private volatile boolean mReady = false;

    public JavascriptEngine(Context ctx, final String htmlToLoad, final OnReadyCallback cb) throws JavascriptEngineInitException {
        if (htmlToLoad == null || htmlToLoad.length() == 0) {
            throw new JavascriptEngineInitException("Empty controller page");
        }
        try {
            mWebView = new WebView(ctx);
        } catch (Throwable t) {
            throw new JavascriptEngineInitException("Cannot create a WebView: " + t);
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!mReady) {
                    mReady = true;
                    DLog.d("BravotraSDK", "dbg: ### javascript engine ready ###");
                    if (cb != null) {
                        cb.onReady(JavascriptEngine.this);
                    }
                }
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadDataWithBaseURL(Constants.SERVER_URL, htmlToLoad, "text/html", "UTF-8", null);
            }
        });
    }

    public boolean isEngineReady() {
        return mReady;
    }

    public void evaluate(String js) {
        evaluate(js, null);
    }

    /**
     * Runs js in the page on the main thread; cb receives the result as JSON.
     */
    public void evaluate(final String js, final ValueCallback<String> cb) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mWebView.evaluateJavascript(js, cb);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript(js, cb);
                }
            });
        }
    }

    public void addJSInterface(Object object, String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    /**
     * Calls the page's callCallback(cbId, error, result) with the strings JSON-quoted; null stays
     * null.
     */
    public void callCallbackWithTwoStrings(String cbId, String error, String result) {
        evaluate(String.format("callCallback(%s, %s, %s);", quote(cbId), quote(error), quote(result)));
    }

    private static String quote(String s) {
        return s == null ? "null" : JSONObject.quote(s);
    }
}
