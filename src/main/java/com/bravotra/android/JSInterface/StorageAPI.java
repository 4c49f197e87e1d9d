package com.bravotra.android.JSInterface;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravotra.android.core.MFXStorage;

/**
 * "MFXStorage" in the controller: the request parameters and the targeting the SDK stored.
 */
public class StorageAPI {

    private final Context mContext;

    public StorageAPI(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public String getPrefString(String key, String defValue) {
        return MFXStorage.sharedInstance(mContext).getPrefString(key, defValue);
    }
}
