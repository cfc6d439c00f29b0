/*
 * Holds a media store audio id with its title and artist, and has no setters. PlaybackService
 * appends the id to the external audio content URI to play the song.
 */
package com.bradatro.musicsamsung.model;

/**
 * One audio item of the device's media store.
 */
public class Song {
    private long songId;
    private String title;
    private String artist;

    public Song(long songId, String title, String artist) {
        this.songId = songId;
        this.title = title;
        this.artist = artist;
    }

    public long getSongId() {
        return songId;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }
}
