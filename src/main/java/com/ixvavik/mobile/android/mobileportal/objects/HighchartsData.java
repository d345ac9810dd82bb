package com.ixvavik.mobile.android.mobileportal.objects;

/**
 * One slice of the study-session pie chart. It is turned into JSON with Gson for the chart page
 * (assets/piechart.html), so the field names are the JSON keys: name, shortName, id, y, selected,
 * sliced, color and status.
 */
public class HighchartsData {

    private String name;
    private String shortName;
    private String id;
    private double y;
    private boolean selected;
    private boolean sliced;
    private String color;
    private String status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSliced(boolean sliced) {
        this.sliced = sliced;
    }

    /**
     * @return the slice colour, "#RRGGBB".
     */
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
