// Stands in for the EZ SDK's JSON helper: hands on to Gson.
package com.ezviz.stream;

import com.google.gson.Gson;

public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return GSON.fromJson(json, classOfT);
    }
}
