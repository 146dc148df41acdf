package com.elreza.dogsound;

/**
 * One track of a playlist, as the EXPAND arrays describe it.
 */
public class AudioItem {
    public String title;
    public String fileName;
    public String description;
    public String trackType;

    public AudioItem(String title, String fileName, String description, String trackType) {
        this.title = title;
        this.fileName = fileName;
        this.description = description;
        this.trackType = trackType;
    }
}
