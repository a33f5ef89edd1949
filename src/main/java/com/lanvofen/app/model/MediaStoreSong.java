/*
 * Holds one song's id, album, artist, title, file path and content Uri. The constructor replaces
 * the <unknown> marker with an empty string in the three text fields and with null in the path.
 */
package com.lanvofen.app.model;

import android.net.Uri;

public class MediaStoreSong {
    private final String DATABASE_UNKNOWN = "<unknown>";
    private String id;
    private String albumName;
    private String artistName;
    private String songName;
    private String path;
    private Uri contentUri;

    public MediaStoreSong(String id, String albumName, String artistName, String songName, String path, Uri contentUri) {
        this.id = id;
        this.albumName = albumName;
        this.artistName = artistName;
        this.songName = songName;
        this.path = path;
        this.contentUri = contentUri;

        // Replacement happens only when album, artist, song and path are all non-null. For
        // example, a null path leaves an <unknown> album unchanged.
        if(albumName != null &&  artistName != null && songName != null && path != null){
            setNulls();
        }
    }

    private void setNulls(){
        if(albumName.equals(DATABASE_UNKNOWN)){
            this.albumName = "";
        }

        if(artistName.equals(DATABASE_UNKNOWN)){
            this.artistName = "";
        }

        if(songName.equals(DATABASE_UNKNOWN)){
            this.songName = "";
        }

        // An unknown path becomes null rather than empty, so callers of getPath must handle null.
        if(path.equals(DATABASE_UNKNOWN)){
             this.path = null;
        }
    }

    public String getId() {
        return id;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getSongName() {
        return songName;
    }

    public String getPath() {
        return path;
    }

    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public String toString() {
        return "{Id: " + id + " Album name= " + albumName + ", Artist name= " + artistName + ", Song name= " + songName + ", Path= " + path + "}";
    }
}
