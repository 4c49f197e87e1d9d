package com.bravotra.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class InAppBrowser {

    /**
     * Opens url in the browser; from a context that is no Activity it starts a new task.
     */
    public static void OpenBrowserWithURL(Context ctx, String url, String invh) {
        DLog.release("BravotraSDK", "dbg: ### open browser (" + invh + "): " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }
}
