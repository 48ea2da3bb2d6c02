package com.rennenix.host;

import io.branch.referral.network.BranchRemoteInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Branch's server, handed to the real Branch SDK through its remote-interface hook:
 * a session request is answered with the link that the app was opened with as "~referring_link",
 * and with an error when there is none; other requests are acknowledged.
 */
public final class BranchServerStandIn extends BranchRemoteInterface {

    private final AtomicInteger mSessions = new AtomicInteger();

    @Override
    public BranchResponse doRestfulGet(String url) {
        return new BranchResponse("{}", 200);
    }

    @Override
    public BranchResponse doRestfulPost(String url, JSONObject payload) {
        if (!url.endsWith("v1/open") && !url.endsWith("v1/install")) {
            return new BranchResponse("{}", 200);
        }
        String link = payload.optString("external_intent_uri", null);
        try {
            if (link == null) {
                return new BranchResponse(new JSONObject().put("error",
                        new JSONObject().put("message", "No link opened the app")).toString(), 404);
            }
            String session = String.valueOf(mSessions.incrementAndGet());
            JSONObject data = new JSONObject().put("+clicked_branch_link", true).put("~referring_link", link);
            return new BranchResponse(new JSONObject().put("session_id", session)
                    .put("identity_id", session).put("device_fingerprint_id", session)
                    .put("link", link).put("data", data.toString()).toString(), 200);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
