package com.ixvavik.mobile.android.mobileportal.objects;

import java.util.LinkedHashMap;

/**
 * Object used to pull Piechart resources stored on a CouchDB server to a device.
 *
 * Clauses:
 * Does NOT edit or push items back to the main server.
 *          
 */
public class PiechartSchema {

    private static final String BAND = "band";
    private static final String LABEL = "label";
    private static final String COLOR = "color";

    private Integer band;
    private String label;
    private String color;

    /**
     * Constructor to pull out the information from the CouchDB document map.
     *
     * @param bandInfo
     */
    public PiechartSchema(LinkedHashMap<String, Object> bandInfo) {
        band = (Integer) bandInfo.get(BAND);
        label = (String) bandInfo.get(LABEL);
        color = (String) bandInfo.get(COLOR);
    }

    public int getBand() {
        return band;
    }

    public void setBand(int band) {
        this.band = band;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
