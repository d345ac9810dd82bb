/*
 * Stand-in for the Brightcove Player SDK (com.brightcove.player), an outside video platform
 * library that no package registry serves. This is NOT the real library: it is a small
 * replacement with only the members this project uses. BaseVideoView is a FrameLayout that
 * holds an {@link EventEmitter} and plays a {@link Video}'s first suitable source in a
 * platform {@link VideoView}.
 */
package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;

/**
 * A video view with an event emitter.
 */
public class BaseVideoView extends FrameLayout {
    protected EventEmitter eventEmitter;
    protected final VideoView videoDisplay;

    /**
     * @param context the context
     */
    public BaseVideoView(Context context) {
        this(context, null);
    }

    /**
     * @param context the context
     * @param attrs   the layout attributes
     */
    public BaseVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context      the context
     * @param attrs        the layout attributes
     * @param defStyleAttr the default style attribute
     */
    public BaseVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        eventEmitter = new EventEmitter();
        videoDisplay = new VideoView(context);
        addView(videoDisplay, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * @return the emitter of this view
     */
    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    /**
     * @param emitter the emitter this view (and the catalogs built with it) use
     */
    public void setEventEmitter(EventEmitter emitter) {
        eventEmitter = emitter;
    }

    /**
     * Sets the video to play: its first MP4 source, else its first HLS source, else any.
     *
     * @param video the video
     */
    public void add(Video video) {
        String url = null;
        for (DeliveryType type : new DeliveryType[] {DeliveryType.MP4, DeliveryType.HLS}) {
            SourceCollection collection = video.getSourceCollections().get(type);
            if (url == null && collection != null && !collection.getSources().isEmpty()) {
                url = collection.getSources().iterator().next().getUrl();
            }
        }
        for (SourceCollection collection : video.getSourceCollections().values()) {
            for (Source source : collection.getSources()) {
                if (url == null) {
                    url = source.getUrl();
                }
            }
        }
        if (url != null) {
            videoDisplay.setVideoPath(url);
        }
    }

    /**
     * Starts or resumes playing.
     */
    public void start() {
        videoDisplay.start();
    }

    /**
     * Pauses playing.
     */
    public void pause() {
        videoDisplay.pause();
    }

    /**
     * @param msec the position to go to, in milliseconds
     */
    public void seekTo(int msec) {
        videoDisplay.seekTo(msec);
    }

    /**
     * @return the position, in milliseconds
     */
    public int getCurrentPosition() {
        return videoDisplay.getCurrentPosition();
    }

    /**
     * Stops playing and releases the player.
     */
    public void stopPlayback() {
        videoDisplay.stopPlayback();
    }
}
