/*
 * Talks to the server through one private helper, post, which sends a JSON object to SERVER_URL
 * plus a path and parses the reply into the given class with one shared Gson. Each public call
 * builds its request object and then reads the reply's response code. A non-zero code becomes an
 * IOException for the keys and a null for the link, and is left to the caller for the report. An
 * HTTP status other than 200 is turned into an IOException before any parsing.
 */
package com.rennenix.app.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rennenix.app.model.ContentKeys;
import com.rennenix.app.model.TemporaryCredentials;
import com.rennenix.app.model.response.ContentKeysResponse;
import com.rennenix.app.model.response.ReportLinkResponse;
import com.rennenix.app.model.response.TemporaryCredentialsResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's server: content keys, upload links and link reports, as JSON over HTTP. The calls
 * block, so they run off the main thread.
 */
public class RestClient {

    /**
     * Setting: the server's address, on this machine.
     */
    public static final String SERVER_URL = "http://localhost:8089/api/";

    private final Gson mGson = new Gson();

    public ContentKeys requestContentKeys() throws IOException {
        // The keys request carries an empty JSON object, so its body is {}.
        ContentKeysResponse response = post("keys", new JsonObject(), ContentKeysResponse.class);
        if (response.getResponseCode() != 0) {
            throw new IOException("Content keys refused: " + response.getErrorDescription());
        }
        // Only the credentials string is kept from the reply.
        return new ContentKeys(response.getCredentials());
    }

    /**
     * Returns null when the server refuses the keys.
     */
    public TemporaryCredentials requestLink(ContentKeys keys, int result) throws IOException {
        JsonObject request = new JsonObject();
        request.addProperty("credentials", keys.getCredentials());
        // For example, keys "k" and result 3 send {"credentials":"k","result":3} to the "link"
        // path.
        request.addProperty("result", result);
        TemporaryCredentialsResponse response = post("link", request,
                TemporaryCredentialsResponse.class);
        // A zero response code is the only success, and the whole reply is then copied into
        // TemporaryCredentials.
        return response.getResponseCode() == 0 ? new TemporaryCredentials(response) : null;
    }

    public ReportLinkResponse reportLink(ContentKeys keys, TemporaryCredentials credentials,
                                         int result) throws IOException {
        JsonObject request = new JsonObject();
        request.addProperty("credentials", keys.getCredentials());
        request.addProperty("trackId", credentials.getTrackId());
        request.addProperty("result", result);
        // The reply is returned unchecked, so the caller must read its response code.
        return post("report", request, ReportLinkResponse.class);
    }

    private <T> T post(String path, JsonObject request, Class<T> responseClass) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream output = connection.getOutputStream();
            // The body is encoded as UTF-8, matching the charset declared in the Content-Type
            // header.
            output.write(mGson.toJson(request).getBytes("UTF-8"));
            output.close();
            // Reading the status code completes the request, and any status but 200 fails before
            // the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server answered " + connection.getResponseCode());
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                return mGson.fromJson(reader, responseClass);
            } finally {
                // The reader is closed, and the connection disconnected in the outer finally,
                // whether parsing succeeds or throws.
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
