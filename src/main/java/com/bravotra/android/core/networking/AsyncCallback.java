package com.bravotra.android.core.networking;

import java.util.List;
import java.util.Map;

/**
 * A request's result, delivered on the networking thread. onComplete gets every answer the server
 * gave, whatever its status; response is the body as a byte[]. onError gets what kept the request
 * from being answered.
 */
public interface AsyncCallback {
    /**
     * code may be 4xx or 5xx here. The body then comes from the error stream, and is empty when
     * there is none.
     */
    void onComplete(int code, Object response, Map<String, List<String>> headers);

    void onError(Exception e);
}
