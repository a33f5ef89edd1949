/*
 * String tags for where audio comes from: a URL, local storage or the media library.
 */
package com.lanvofen.app.model;

public interface SourceType {
    String SourceTypeUrl = "URL";
    String SourceTypeLocalStorage = "LOCAL_STORAGE";
    String SourceTypeMediaLibrary = "MEDIA_LIBRARY";
}
