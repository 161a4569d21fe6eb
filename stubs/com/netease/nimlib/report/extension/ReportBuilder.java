// Stand-in for the IM SDK class com.netease.nimlib.report.extension.ReportBuilder: builds a report entry.
package com.netease.nimlib.report.extension;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportBuilder {

    /**
     * A JSON object {"operation":..., "code":..., "description":...}; null strings become "".
     */
    public static String build(String operation, int code, String description) {
        try {
            JSONObject json = new JSONObject();
            json.put("operation", operation == null ? "" : operation);
            json.put("code", code);
            json.put("description", description == null ? "" : description);
            return json.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
