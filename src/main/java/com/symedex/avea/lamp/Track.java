/*
 * Holds a track's uri, name, artist and length. Gson annotations expose each field under a JSON
 * key of the same name.
 */
package com.symedex.avea.lamp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Track {
    @Expose  @SerializedName("uri")  private String uri;
    @Expose  @SerializedName("name") private String name;
    @Expose  @SerializedName("artist") private String artist;
    @Expose  @SerializedName("length") private int length;

    public Track(String uri, String name, String artist, int length) {
        this.uri = uri;
        this.name = name;
        this.artist = artist;
        this.length = length;
    }

    public String getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public int getLength() {
        return length;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * Two tracks are equal when their uris match, whatever their name, artist or length; hashCode
     * also uses only the uri, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Track track = (Track) o;

        return uri.equals(track.uri);

    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
