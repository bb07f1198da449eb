/*
 * Holds one played track's display fields as strings, filled in by the history screen's parser.
 */
package com.calteto.ma057ef3eb;

public class Song {

    String title;
    String artist;
    String imageUrl;
    String bigImageUrl;
    String time;

    Song(String title, String artist, String imageUrl, String bigImageUrl, String time) {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }
}
