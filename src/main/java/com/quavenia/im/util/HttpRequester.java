package com.quavenia.im.util;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClientManager;
import com.quavenia.im.chat.common.http.JXResponseEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * REST requests of the logged-in visitor: the session's token goes as the X-Token header.
 */
public class HttpRequester {

    /** body: JSON, or null (GET). */
    public static JXResponseEntity execute(String url, String body, String method) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        // The token is read at each call, so one refreshed by TokenManager is used from the next
        // request on.
        headers.put("X-Token", JXEntityFactory.getInstance().getSession().getToken());
        return JXHttpClientManager.execute(url, headers, body, method);
    }
}
