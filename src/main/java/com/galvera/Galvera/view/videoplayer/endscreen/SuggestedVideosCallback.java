/*
 * Turns the suggestions answer into end-screen tiles and always ends the loading phase, whether
 * the request failed, parsed fully or broke partway.
 */
package com.galvera.Galvera.view.videoplayer.endscreen;

import com.galvera.Galvera.communication.api.ApiCallback;
import com.galvera.Galvera.data.VideoData;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Adds each video of the suggested-videos search answer (a JSON array) to the end screen.
 */
final class SuggestedVideosCallback implements ApiCallback {
    private final EndscreenView endscreen;

    SuggestedVideosCallback(EndscreenView endscreen) {
        this.endscreen = endscreen;
    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONArray videos = new JSONArray(response);
            // Parsing stops at the first bad element: for [a, b, 7] the tiles for a and b stay,
            // and the loop ends when element 2 is not an object.
            for (int i = 0; i < videos.length(); i++) {
                EndscreenView.addSuggestedVideo(endscreen, new VideoData(videos.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // An unreadable answer leaves the suggestions read so far.
        }
        EndscreenView.clearLoadingSuggestions(endscreen);
    }

    @Override
    public void onFailure(Exception error) {
        EndscreenView.clearLoadingSuggestions(endscreen);
    }
}
