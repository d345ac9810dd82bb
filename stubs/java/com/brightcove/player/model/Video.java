/*
 * Stand-in for the Brightcove Player SDK (com.brightcove.player), an outside video platform
 * library that no package registry serves. This is NOT the real library: it is a small
 * replacement with only the members this project uses.
 */
package com.brightcove.player.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * A video as the playback API describes it: its sources by delivery type.
 */
public class Video {
    private final Map<DeliveryType, SourceCollection> mSourceCollections = new EnumMap<>(DeliveryType.class);

    /**
     * Builds a video from a playback-API answer such as
     * {"id": "...", "sources": [{"src": "http://...mp4", "type": "video/mp4"}]}.
     *
     * @param json the answer
     * @return the video
     * @throws JSONException if a value has the wrong kind
     */
    public static Video fromJSON(JSONObject json) throws JSONException {
        Video video = new Video();
        JSONArray sources = json.optJSONArray("sources");
        for (int i = 0; sources != null && i < sources.length(); i++) {
            JSONObject source = sources.getJSONObject(i);
            String url = source.optString("src", "");
            if (url.isEmpty()) {
                continue;
            }
            DeliveryType type = DeliveryType.fromSource(source.optString("type", ""), url);
            SourceCollection collection = video.mSourceCollections.get(type);
            if (collection == null) {
                collection = new SourceCollection();
                video.mSourceCollections.put(type, collection);
            }
            collection.getSources().add(new Source(url));
        }
        return video;
    }

    /**
     * @return the sources by delivery type (only the types that have sources)
     */
    public Map<DeliveryType, SourceCollection> getSourceCollections() {
        return mSourceCollections;
    }
}
