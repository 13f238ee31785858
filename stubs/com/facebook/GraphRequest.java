package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest: a GET of a Graph path, answered by LocalGraph
 * (the stand-in for the Graph server) later on the main looper.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;

    /**
     * httpMethod is ignored in this stub, since LocalGraph answers every path as a read, unlike
     * the SDK, which sends the request with that method.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
            final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public final void executeAsync() {
        executeBatchAsync(this);
    }

    /**
     * Answers the requests one after another, in their order.
     */
    public static void executeBatchAsync(final GraphRequest... requests) {
        // Unlike the SDK, which sends requests over the network off the main thread, this stub
        // answers all of them in one task posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (GraphRequest request : requests) {
                    GraphResponse response = LocalGraph.answer(request.accessToken,
                            request.graphPath, request.parameters);
                    if (request.callback != null) {
                        request.callback.onCompleted(response);
                    }
                }
            }
        });
    }
}
