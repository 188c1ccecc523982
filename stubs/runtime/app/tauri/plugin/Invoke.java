/*
 * Stand-in for the Tauri Android runtime's Invoke (not served by any registry here): one call from
 * the web page. parseArgs reads the call's JSON payload into the args class; resolve and reject
 * answer through the call's callback and error ids.
 */
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.function.BiConsumer;

import org.json.JSONObject;

public final class Invoke {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final long callback;
    private final long error;
    private final String payload;
    private final BiConsumer<Long, String> sender;

    /**
     * The sender gets the id to answer through and the answer as JSON text.
     */
    public Invoke(long callback, long error, String payload, BiConsumer<Long, String> sender) {
        this.callback = callback;
        this.error = error;
        this.payload = payload;
        this.sender = sender;
    }

    public <T> T parseArgs(Class<T> cls) {
        try {
            return MAPPER.readValue(payload, cls);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void resolve(JSObject data) {
        sender.accept(callback, data.toString());
    }

    public void reject(String message) {
        sender.accept(error, JSONObject.quote(message));
    }
}
