/*
 * Builds a JavaScript call string that passes a list of parameters to one named callback function.
 * The parameters are wrapped as a JSON object under methodParameters, URI-encoded, Base64-encoded
 * and placed in single quotes as the only argument. description() returns that string, adding a
 * javascript: prefix only below KitKat. It returns null when encoding or formatting fails.
 */
package com.lanvofen.app.model;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsCommand {

    private String callbackFunction;
    private List<Object> params;

    public JsCommand(String callbackFunction) {
        this.callbackFunction = callbackFunction;
        // getParams returns this same list, so callers add parameters to it directly before
        // calling description.
        this.params = new ArrayList<Object>();
    }

    public List<Object> getParams() {
        return params;
    }

    private String getEncodedJsonString() {
        JSONArray paramsJSON = new JSONArray(this.params);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("methodParameters", paramsJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String jsonString = jsonObject.toString();
        // Uri.encode percent-escapes the JSON, so the bytes passed to Base64 are plain ASCII, for
        // example a space becomes %20.
        final String encodedString = Uri.encode(jsonString);

        String base64EncodedString = null;

        if (encodedString != null) {
            byte[] bytes = encodedString.getBytes(StandardCharsets.UTF_8);
            // Base64.DEFAULT inserts a line break every 76 characters. The replace below removes
            // them.
            base64EncodedString = Base64.encodeToString(bytes, Base64.DEFAULT);
        }

        return base64EncodedString;
    }

    public String description() {
        String base64EncodedString = getEncodedJsonString();
        if (base64EncodedString != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                base64EncodedString = base64EncodedString.replace("\n", "");

                try {
                    // The callback name is joined into the format string itself, so a % in the
                    // name is read as a format specifier and can throw, which returns null.
                    return String.format(this.callbackFunction + "('%s')", base64EncodedString);
                } catch (Exception e) {
                    // Formatting failed, so return null
                    return null;
                }

            } else {
                return String.format("javascript:" + this.callbackFunction + "('%s')", base64EncodedString);
            }
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "{callbackFunction:" + this.callbackFunction + ", params=" + this.params.toString() + "}";
    }

    public void setCallbackFunction(String callbackFunction) {
        this.callbackFunction = callbackFunction;
    }
}
