/*
 * Stand-in for the Brightcove Player SDK (com.brightcove.player), an outside video platform
 * library that no package registry serves. This is NOT the real library: it is a small
 * replacement with only the members this project uses. It passes named events to
 * listeners on the calling thread; nothing is sent anywhere.
 */
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes named events to the listeners registered for them.
 */
public class EventEmitter {

    /**
     * Receives the events it was registered for.
     */
    public interface EventListener {
        /**
         * @param type       the event's name
         * @param properties the event's values (never null)
         */
        void processEvent(String type, Map<String, Object> properties);
    }

    private final Map<String, List<EventListener>> mListeners = new HashMap<>();

    /**
     * Registers a listener for the named event.
     *
     * @param type     the event's name
     * @param listener the listener
     */
    public synchronized void on(String type, EventListener listener) {
        List<EventListener> list = mListeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            mListeners.put(type, list);
        }
        list.add(listener);
    }

    /**
     * Removes a listener registered with {@link #on}.
     *
     * @param type     the event's name
     * @param listener the listener
     */
    public synchronized void off(String type, EventListener listener) {
        List<EventListener> list = mListeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * Calls the listeners registered for the named event, on this thread.
     *
     * @param type       the event's name
     * @param properties the event's values, may be null
     */
    public void emit(String type, Map<String, Object> properties) {
        List<EventListener> copy;
        synchronized (this) {
            List<EventListener> list = mListeners.get(type);
            if (list == null) {
                return;
            }
            copy = new ArrayList<>(list);
        }
        Map<String, Object> values = properties != null ? properties : Collections.<String, Object>emptyMap();
        for (EventListener listener : copy) {
            listener.processEvent(type, values);
        }
    }
}
