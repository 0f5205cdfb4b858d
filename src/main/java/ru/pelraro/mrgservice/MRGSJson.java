/*
 * Converts between JSON text and MRGSMap using org.json. mapWithString parses the text, then walks
 * the tree through fromJson, turning objects into MRGSMap, arrays into ArrayList and JSON null
 * into Java null. stringWithMap goes back through JSONObject.
 */
package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Turns JSON text into MRGSMap (objects as MRGSMap, arrays as lists) and back.
 */
public class MRGSJson {

    /**
     * Returns null when the text is not a JSON object.
     */
    public static MRGSMap mapWithString(String json) {
        if (json == null) {
            return null;
        }
        try {
            // fromJson returns an MRGSMap for any JSONObject, which is what makes this cast hold.
            return (MRGSMap) fromJson(new JSONObject(json));
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson mapWithString: " + e.getMessage());
            return null;
        }
    }

    public static String stringWithMap(MRGSMap map) {
        return new JSONObject(map).toString();
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            MRGSMap map = new MRGSMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Recurses for each value, so nested objects and arrays become nested maps and
                // lists at any depth.
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans pass through as org.json gives them. JSONObject.NULL
        // becomes null, so a key holding JSON null is present in the map with a null value.
        return value == JSONObject.NULL ? null : value;
    }
}
