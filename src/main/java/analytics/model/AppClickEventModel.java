/*
 * Holds the clicked view and its extra properties as public fields with getters; nothing checks
 * them, so either may be null.
 */
package analytics.model;

import android.view.View;

import org.json.JSONObject;

/**
 * A click on a view, for the app-click event; properties become the event's custom properties.
 */
public class AppClickEventModel {
    public View view;
    public JSONObject properties;

    public View getView() {
        return view;
    }

    public JSONObject getProperties() {
        return properties;
    }
}
