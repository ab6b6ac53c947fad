/*
 * Holds one photo's data. Only the selection flag has a setter, and compareWith orders items for a
 * sort.
 */
package com.galberia.applocker.intruders;

/**
 * One intruder photo: the app it was taken in, the number from its file name, where it is
 * stored and when it was taken.
 */
public class IntruderItem {
    /**
     * These fields are package-private so the adapter can read them directly.
     */
    String appName;
    int number;
    private String path;
    long time;
    private boolean selected = false;

    public IntruderItem(String appName, int number, String path, long time) {
        this.appName = appName;
        this.number = number;
        this.path = path;
        this.time = time;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Newest first: negative when this item was taken after the other.
     */
    public int compareWith(IntruderItem other) {
        // For example, with times 200 and 100, Long.compare(100, 200) is -1, so the item with time
        // 200 sorts first. Equal times give 0.
        return Long.compare(other.time, time);
    }
}
