/*
 * Parses a video from JSON: id and url are required and throw JSONException if missing,
 * thumbnailBaseUrl defaults to an empty string, and game is null when absent.
 */
package com.galvera.Galvera.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * A video as the API gives it: its URL, thumbnail names by size under {@link #thumbnailBaseUrl}
 * and its game, if any.
 */
public final class VideoData {
    public final int id;
    public final String url;
    public final String thumbnailBaseUrl;
    public final Map<ThumbnailSize, String> thumbnails = new EnumMap<>(ThumbnailSize.class);
    public final GameData game;

    public VideoData(JSONObject json) throws JSONException {
        id = json.getInt("id");
        url = json.getString("url");
        thumbnailBaseUrl = json.optString("thumbnailBaseUrl");
        JSONObject sizes = json.optJSONObject("thumbnails");
        if (sizes != null) {
            for (Iterator<String> keys = sizes.keys(); keys.hasNext(); ) {
                String size = keys.next();
                // Keys are upper-cased in Locale.US, so "small" maps to SMALL under any device
                // locale. A key with no matching size makes valueOf throw
                // IllegalArgumentException.
                thumbnails.put(ThumbnailSize.valueOf(size.toUpperCase(Locale.US)), sizes.getString(size));
            }
        }
        game = json.has("game") ? new GameData(json.getJSONObject("game")) : null;
    }
}
