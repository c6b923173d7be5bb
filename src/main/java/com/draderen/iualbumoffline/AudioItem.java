package com.draderen.iualbumoffline;

/**
 * One track of a playlist: the audio file and what the album says of it.
 */
public class AudioItem {
    public String fileName;
    public String title;
    public String description;
    public String trackType;

    public AudioItem(String fileName, String title, String description, String trackType) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
