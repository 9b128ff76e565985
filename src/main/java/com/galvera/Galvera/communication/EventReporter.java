/*
 * Builds the event JSON by hand, with quote escaping element and extra, e.g.
 * {"element":"install","extra":"","video":1}, and posts it to path on the API server. No callback
 * is passed, so the answer and any failure are dropped.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.HttpMethod;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Posts a user action on a player to the API server, with the player's video.
 */
public final class EventReporter {
    public static void report(VideoPlayerView player, String element, String extra, String path) {
        String event = String.format("{\"element\":%s,\"extra\":%s,\"video\":%d}",
                JSONObject.quote(element), JSONObject.quote(extra), player.video.id);
        ApiClient.request(HttpMethod.POST, path, new StringEntity(event, ContentType.APPLICATION_JSON), null);
    }
}
