/*
 * Reads a game from JSON: a missing packageName becomes an empty string, while a missing icon or
 * icon url throws JSONException.
 */
package com.galvera.Galvera.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game a video shows, as the API gives it.
 */
public final class GameData {
    public final String packageName;
    public final Icon icon;

    public GameData(JSONObject json) throws JSONException {
        packageName = json.optString("packageName");
        icon = new Icon(json.getJSONObject("icon").getString("url"));
    }

    public static final class Icon {
        public final String url;

        Icon(String url) {
            this.url = url;
        }
    }
}
