// STAND-IN for the phone's WebView renderer (see the class comment and the README).
package com.bravotra.android.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the phone's WebView renderer, which a Robolectric host does not have (its own
 * WebView runs no script). A Robolectric shadow of android.webkit.WebView, named in
 * robolectric.properties, that runs each page in its own Rhino scope with window as the global
 * object: addJavascriptInterface binds the object by name, evaluateJavascript hands the result as
 * JSON to its callback, loadDataWithBaseURL and http pages given to loadUrl run their inline scripts
 * and then call the WebViewClient's onPageFinished, and javascript: URLs are evaluated. There is no
 * DOM: pages are scripts.
 */
@Implements(WebView.class)
public class RhinoWebView extends ShadowWebView {

    private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    // Java strings, numbers and booleans reach the page as JavaScript values
    private static final WrapFactory WRAP = new WrapFactory();
    static {
        WRAP.setJavaPrimitiveWrap(false);
    }

    @RealObject
    private WebView realView;
    private ScriptableObject scope;

    private org.mozilla.javascript.Context enter() {
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
        cx.setWrapFactory(WRAP);
        if (scope == null) {
            scope = cx.initStandardObjects();
            scope.put("window", scope, scope);
            scope.put("console", scope, org.mozilla.javascript.Context.javaToJS(new Console(), scope));
        }
        return cx;
    }

    /** The page's console.log, to the test output. */
    public static class Console {
        public void log(Object message) {
            System.out.println("[page] " + message);
        }
    }

    /**
     * Runs js in this view's page; the result as JSON, "null" for none or on a script error.
     */
    public String run(String js) {
        org.mozilla.javascript.Context cx = enter();
        try {
            Object result = cx.evaluateString(scope, js, "page", 1, null);
            if (result == null || result instanceof Undefined) return "null";
            Object json = NativeJSON.stringify(cx, scope, result, null, null);
            return (json instanceof String) ? (String) json : "null";
        } catch (RhinoException e) {
            System.out.println("[page] script error: " + e.details() + " in: " + js.substring(0, Math.min(js.length(), 120)));
            return "null";
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        enter();
        try {
            scope.put(name, scope, org.mozilla.javascript.Context.javaToJS(object, scope));
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // Runs the script and calls the callback before returning. Android's WebView runs
        // evaluateJavascript asynchronously and calls the callback later on the UI thread.
        String result = run(script);
        if (callback != null) {
            callback.onReceiveValue(result);
        }
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        runPage(baseUrl, data);
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            run(url.substring("javascript:".length()));
        } else if (url.startsWith("http")) {
            try {
                // The page is fetched and its scripts run on the calling thread. Android's WebView
                // loads pages without blocking the caller.
                InputStream in = new URL(url).openStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                in.close();
                runPage(url, out.toString("UTF-8"));
            } catch (Exception e) {
                System.out.println("[page] cannot load " + url + ": " + e);
            }
        }
    }

    private void runPage(String url, String html) {
        Matcher m = SCRIPT.matcher(html);
        while (m.find()) {
            run(m.group(1));
        }
        WebViewClient client = getWebViewClient();
        if (client != null) {
            // Called synchronously within the load call. Android's WebView reports onPageFinished
            // later, after loading.
            client.onPageFinished(realView, url);
        }
    }
}
