/*
 * Stand-in for the Brightcove Player SDK (com.brightcove.player), an outside video platform
 * library that no package registry serves. This is NOT the real library: it is a small
 * replacement with only the members this project uses.
 */
package com.brightcove.player.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A video as the playback API describes it: its values and its sources by delivery type.
 */
public class Video {
    private final Map<String, Object> mProperties;
    private final Map<DeliveryType, SourceCollection> mSourceCollections;

    /**
     * @param properties        the video's values ("id", "name", ...)
     * @param sourceCollections the sources by delivery type
     */
    public Video(Map<String, Object> properties, Map<DeliveryType, SourceCollection> sourceCollections) {
        mProperties = Collections.unmodifiableMap(properties);
        mSourceCollections = Collections.unmodifiableMap(sourceCollections);
    }

    /**
     * Builds a video from a playback-API answer such as
     * {"id": "...", "name": "...", "sources": [{"src": "http://...mp4", "type": "video/mp4"}]}.
     * Sources without "src" are left out.
     *
     * @param json the answer
     * @return the video
     * @throws JSONException if a value has the wrong kind
     */
    public static Video fromJSON(JSONObject json) throws JSONException {
        Map<String, Object> properties = toMap(json);
        Map<DeliveryType, Set<Source>> byType = new EnumMap<>(DeliveryType.class);
        JSONArray sources = json.optJSONArray("sources");
        for (int i = 0; sources != null && i < sources.length(); i++) {
            JSONObject s = sources.getJSONObject(i);
            String url = s.optString("src", null);
            if (url == null || url.isEmpty()) {
                continue;
            }
            DeliveryType type = DeliveryType.fromSource(s.optString("type", null), s.optString("container", null), url);
            Set<Source> set = byType.get(type);
            if (set == null) {
                set = new LinkedHashSet<>();
                byType.put(type, set);
            }
            set.add(new Source(url, type, toMap(s)));
        }
        Map<DeliveryType, SourceCollection> collections = new EnumMap<>(DeliveryType.class);
        for (Map.Entry<DeliveryType, Set<Source>> e : byType.entrySet()) {
            collections.put(e.getKey(), new SourceCollection(e.getKey(), e.getValue()));
        }
        return new Video(properties, collections);
    }

    /**
     * @return the video's id, or null
     */
    public String getId() {
        Object id = mProperties.get("id");
        return id != null ? String.valueOf(id) : null;
    }

    /**
     * @return the video's name, or null
     */
    public String getName() {
        Object name = mProperties.get("name");
        return name != null ? String.valueOf(name) : null;
    }

    /**
     * @return all the values of the video (JSON objects as Maps, arrays as Lists)
     */
    public Map<String, Object> getProperties() {
        return mProperties;
    }

    /**
     * @return the sources by delivery type; a type with no source has no entry
     */
    public Map<DeliveryType, SourceCollection> getSourceCollections() {
        return mSourceCollections;
    }

    @Override
    public String toString() {
        return "Video{" + getId() + ", " + getName() + ", " + mSourceCollections.keySet() + "}";
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
