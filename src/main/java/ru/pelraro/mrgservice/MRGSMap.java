package ru.pelraro.mrgservice;

import java.util.HashMap;
import java.util.Map;

/**
 * A string-keyed map of request and answer data, nested maps standing for JSON objects.
 */
public class MRGSMap extends HashMap<String, Object> {

    public Object valueForKey(String key) {
        return get(key);
    }

    public Object objectForKey(String key) {
        return get(key);
    }

    public void setObject(String key, Object value) {
        put(key, value);
    }

    public MRGSMap addObject(String key, Object value) {
        put(key, value);
        return this;
    }

    /**
     * Walks the nested maps along keys; null where a level is missing or is not a map.
     */
    public Object getFromPath(String... keys) {
        // With no keys the map itself is returned.
        Object value = this;
        for (String key : keys) {
            // A list or a scalar midway ends the walk with null rather than a ClassCastException.
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }

    /**
     * The map as JSON text, as the billing module reads an answer's "response".
     */
    @Override
    public String toString() {
        // Concatenating a map into a string therefore gives JSON text.
        return asJsonString();
    }
}
