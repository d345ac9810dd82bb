package com.ixvavik.mobile.android.mobileportal.objects;

/**
 * Class that models a source for a video
 *
 */
public class Source {

    private boolean secure;
    private String url;
    private int width;
    private int height;
    private boolean downloadable;

    /**
     * constructor for the Source class
     * @param width the width of the video
     * @param height the height of the video
     * @param url the url of the video
     * @param downloadable whether the video can be downloaded
     * @param secure whether the url is secure
     */
    public Source(int width, int height, String url, boolean downloadable, boolean secure) {
        this.width = width;
        this.height = height;
        this.url = url;
        this.downloadable = downloadable;
        this.secure = secure;
    }

    /**
     * getter for the url
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * helper method to find out if url is secure
     * @return true if secure
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * getter for the height
     * @return the video height
     */
    public int getHeight() {
        return height;
    }

    /**
     * getter for the video width
     * @return the video width
     */
    public int getWidth() {
        return width;
    }

    /**
     * helper method to find out if video downloadable
     * @return true if downloadable
     */
    public boolean isDownloadable() {
        return downloadable;
    }
}
