package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClientManager;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.exception.JXException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

/**
 * The visitor's account and REST token, from the SDK's server:
 * POST /rest/{org}/{app}/visitor {"username":NAME} (no NAME: a new visitor) answers
 * {"code":200, "username":.., "password":.., "config":{..}};
 * POST /rest/{org}/{app}/token {"username":.., "password":..} answers {"code":200, "token":..}.
 */
class TokenManager {

    /**
     * Created with the class, so getInstance needs no locking; the one instance holds the account
     * for every caller.
     */
    private static final TokenManager instance = new TokenManager();
    /**
     * Written by getAccount and read by refreshToken. They are volatile so a later call on another
     * thread sees the latest value.
     */
    private volatile String username;
    private volatile String password;

    static TokenManager getInstance() {
        return instance;
    }

    /** Gets the visitor's account (null: the server creates one); keeps it for the token. */
    JSONObject getAccount(String username) throws JXException {
        Map<String, Object> body = new HashMap<String, Object>();
        // Without a name the body is {} and the server creates a visitor.
        if (username != null) {
            body.put("username", username);
        }
        JSONObject account = post(JXEntityFactory.getInstance().getUri().getVisitorUri(), body);
        // A reply without username or password leaves that field null, and the next token request
        // then sends null.
        this.username = account.optString("username", null);
        this.password = account.optString("password", null);
        return account;
    }

    /** Gets a new token for the account and keeps it in the Session. */
    void refreshToken() throws JXException {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("username", username);
        body.put("password", password);
        JSONObject reply = post(JXEntityFactory.getInstance().getUri().getTokenUri(), body);
        JXEntityFactory.getInstance().getSession().setToken(reply.optString("token", null));
    }

    private static JSONObject post(String uri, Map<String, Object> body) throws JXException {
        try {
            JXResponseEntity response = JXHttpClientManager.execute(JXConfigManager.getInstance().getRequestUrl(uri),
                    null, new JSONObject(body).toString(), "POST");
            // There are two checks: first the HTTP status, then the body's own code.
            if (response.getCode() != HttpURLConnection.HTTP_OK) {
                throw new JXException(response.getCode(), "request " + uri + " failed.");
            }
            JSONObject json = new JSONObject(response.getContent());
            // A body without "code" counts as 200.
            int code = json.optInt("code", HttpURLConnection.HTTP_OK);
            if (code != HttpURLConnection.HTTP_OK) {
                throw new JXException(code, json.optString("message", "request " + uri + " failed."));
            }
            return json;
        } catch (SocketTimeoutException e) {
            throw new JXException(1002, "request " + uri + " timeout.");
        } catch (IOException | JSONException e) {
            throw new JXException("request " + uri + " failed: " + e.getMessage());
        }
    }
}
