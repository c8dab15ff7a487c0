/*
 * Holds one album item's file path and type, both fixed at construction; YamAlbumManager makes
 * these items and YamAlbumView shows them.
 */
package com.zennotia.media.album;

/**
 * One item of the device's album: type 1 is a photo, type 2 a video.
 */
public class YamAlbumModel {

    private final String path;
    private final int type;

    public YamAlbumModel(String path, int type) {
        this.path = path;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }
}
