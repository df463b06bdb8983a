/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): fetches a dynamic config, a JSON object
 * of string values, from the request's URL, keeps the last one of each SDK, reports through the
 * request's listener and returns the kept config.
 */
package com.getui.gtc.dyc.b;

import android.content.Context;

import com.getui.gtc.base.http.GtHttpClient;
import com.getui.gtc.base.http.Request;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class a {

    private static final GtHttpClient client = new GtHttpClient.Builder().build();
    private static final Map<String, Map<String, String>> kept = new HashMap<>();

    public static Map<String, String> a(Context context, b request) {
        Map<String, String> old = kept.get(request.sdk);
        String answer;
        try {
            answer = client.newCall(new Request.Builder().url(request.url).tag("dyc " + request.sdk).build())
                    .execute().body().string();
        } catch (IOException e) {
            request.listener.a(new Exception("dynamic config fetch failed", e));
            return old;
        }
        Map<String, String> config = new HashMap<>();
        try {
            JSONObject json = new JSONObject(answer);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                config.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            request.listener.b("not a config: " + answer);
            return old;
        }
        kept.put(request.sdk, config);
        request.listener.a(old, config);
        return config;
    }
}
