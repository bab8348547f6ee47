package com.quavenia.im.chat.common.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The SDK's HTTP client (HttpURLConnection). A body is sent as JSON (not with GET). The headers
 * are sent as given, except "jxtimeout": its milliseconds become the connect and read timeouts
 * (default 30 s). A timeout throws SocketTimeoutException.
 */
public class JXHttpClient {

    private static final String TIMEOUT_HEADER = "jxtimeout";
    private static final int DEFAULT_TIMEOUT = 30000;
    private static final JXHttpClient instance = new JXHttpClient();

    public static JXHttpClient getInstance() {
        return instance;
    }

    public JXResponseEntity execute(String url, Map<String, String> headers, String body, String method)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            int timeout = DEFAULT_TIMEOUT;
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (TIMEOUT_HEADER.equals(header.getKey())) {
                        timeout = Integer.parseInt(header.getValue());
                    } else if (header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (body != null && !"GET".equals(method)) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new JXResponseEntity(code, in == null ? null : read(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
