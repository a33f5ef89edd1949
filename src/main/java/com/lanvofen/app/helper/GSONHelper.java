/*
 * Builds a new Gson on each call that serializes only fields marked @Expose and writes null fields
 * instead of leaving them out.
 */
package com.lanvofen.app.helper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GSONHelper {

    public static Gson getGson() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .serializeNulls()
                .create();
    }
}
