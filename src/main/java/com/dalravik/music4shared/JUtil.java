/*
 * Tests whether a JSON key is present, non-null and has a non-empty string form; a JSONException
 * yields false.
 */
package com.dalravik.music4shared;

import org.json.JSONException;
import org.json.JSONObject;

public class JUtil {
    public boolean has(JSONObject jsonObject, String key) {
        boolean has = false;
        try {
            has = (jsonObject.has(key) && !jsonObject.isNull(key) && !jsonObject.getString(key).isEmpty());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return has;
    }
}
