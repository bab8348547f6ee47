/*
 * A static entry point that passes each request unchanged to the JXHttpClient singleton, so that
 * client's timeout, URL encoding and error-body handling apply.
 */
package com.quavenia.im.chat.common.http;

import java.io.IOException;
import java.util.Map;

/**
 * Runs HTTP requests on the shared JXHttpClient.
 */
public class JXHttpClientManager {

    public static JXResponseEntity execute(String url, Map<String, String> headers, String body, String method)
            throws IOException {
        return JXHttpClient.getInstance().execute(url, headers, body, method);
    }
}
