/*
 * Wraps one Volley request, configured through chained setters and sent by one of the execute
 * overloads. Each overload turns the raw response bytes into a String, a JsonObject or a byte
 * array for its callback. All requests share one static queue tied to the application context.
 * Failures reach the same onFailure shape through failure().
 */
package com.evvitia.guestcard.web;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.evvitia.guestcard.web.interfaces.WFileResult;
import com.evvitia.guestcard.web.interfaces.WJsonResult;
import com.evvitia.guestcard.web.interfaces.WStringResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Richiesta al web service con Volley. Una GET manda i parametri nella query string, una POST come form;
 * il token va nell'header Authorization. I risultati arrivano sul thread principale.
 */
public class WRequest {

    /**
     * The shared queue and the application context it was built for, both guarded by getQueue's
     * lock.
     */
    private static RequestQueue queue;
    private static Context queueContext;

    private Context context;
    private String url = "";
    private int method = Request.Method.GET;
    private Map<String, String> params = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();

    public WRequest(Context context) {
        this.context = context;
    }

    public WRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public WRequest setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    // Request.Method di Volley: 0 GET, 1 POST
    public WRequest setMethod(int method) {
        this.method = method;
        return this;
    }

    /**
     * Only one token is kept, because each call overwrites the Authorization header.
     */
    public WRequest setHeaders(String token) {
        headers.put("Authorization", "Bearer " + token);
        return this;
    }

    public void execute(final WStringResult result) {
        send(new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                // The bytes are decoded as UTF-8 whatever charset the response declares.
                result.onSuccess(new String(response, StandardCharsets.UTF_8));
            }
        }, failure(result::onFailure));
    }

    public void execute(final WJsonResult result) {
        send(new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                JsonObject json;
                try {
                    // A body that is not valid JSON, or is an array, throws here, and the error
                    // reaches onFailure as "risposta non valida".
                    json = new JsonParser().parse(new String(response, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    result.onFailure("risposta non valida");
                    return;
                }
                result.onSuccess(json);
            }
        }, failure(result::onFailure));
    }

    public void execute(final WFileResult result) {
        send(new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                result.onSuccess(response);
            }
        }, failure(result::onFailure));
    }

    private interface Failure {
        void onFailure(String reason);
    }

    private Response.ErrorListener failure(final Failure failure) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley errors often have no message, so toString is used to keep the reason from
                // being null.
                failure.onFailure(error.getMessage() != null ? error.getMessage() : error.toString());
            }
        };
    }

    private void send(Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        String full_url = url;
        // For GET, params go into the query string; e.g. url "a?x=1" with {k: v} becomes
        // "a?x=1&k=v". For POST, Volley sends getParams as a form body.
        if (method == Request.Method.GET && !params.isEmpty()) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            full_url = builder.build().toString();
        }
        Request<byte[]> request = new Request<byte[]>(method, full_url, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // The body is passed on as raw bytes, and the execute listeners decide how to
                // decode it.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] response) {
                listener.onResponse(response);
            }
        };
        // Responses are never cached, so each call reaches the server.
        request.setShouldCache(false);
        getQueue(context).add(request);
    }

    // una coda per l'applicazione
    private static synchronized RequestQueue getQueue(Context context) {
        // Using the application context keeps the queue from holding an activity. If that context
        // ever changes, the old queue is stopped and a new one is built.
        Context application = context.getApplicationContext();
        if (queue == null || queueContext != application) {
            if (queue != null) {
                queue.stop();
            }
            queue = new RequestQueue(new DiskBasedCache(new File(application.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
            queue.start();
            queueContext = application;
        }
        return queue;
    }
}
