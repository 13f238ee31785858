package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphResponse: the stand-in Graph's reply, either a JSON body
 * or an error (then getJSONObject and getRawResponse are null).
 */
public class GraphResponse {

    private final JSONObject graphObject;
    private final FacebookRequestError error;

    GraphResponse(JSONObject graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    public final JSONObject getJSONObject() {
        return graphObject;
    }

    public String getRawResponse() {
        return graphObject == null ? null : graphObject.toString();
    }

    public final FacebookRequestError getError() {
        return error;
    }
}
