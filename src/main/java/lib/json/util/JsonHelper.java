/*
 * Turns objects into JSON through one shared Gson instance, which Gson allows across threads.
 */
package lib.json.util;

import com.google.gson.Gson;

public class JsonHelper {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
