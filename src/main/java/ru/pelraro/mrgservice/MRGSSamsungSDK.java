/*
 * Stores Samsung billing parameters as strings and reads two of them. enable counts only when it
 * is exactly "true", and operationMode is parsed as an int.
 */
package ru.pelraro.mrgservice;

import java.util.HashMap;
import java.util.Map;

/**
 * The sdk params of Samsung's billing, from the "SamsungBilling" bundle.
 */
class MRGSSamsungSDK {

    private final Map<String, String> params = new HashMap<String, String>();

    String getSdkName() {
        return "SamsungBilling";
    }

    void setParam(String key, String value) {
        params.put(key, value);
    }

    boolean isEnable() {
        return "true".equals(params.get("enable"));
    }

    /**
     * 0 when unset.
     */
    int getOperationMode() {
        String mode = params.get("operationMode");
        // A set value that is not a decimal integer makes parseInt throw NumberFormatException.
        return mode == null ? 0 : Integer.parseInt(mode);
    }
}
