// Stand-in for the azure-bing-search client's thumbnail of an image result.
package net.billylieurance.azuresearch;

public class Thumbnail {

    String mediaUrl;

    public String getMediaUrl() {
        return mediaUrl;
    }
}
