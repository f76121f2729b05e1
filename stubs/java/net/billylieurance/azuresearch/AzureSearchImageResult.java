// Stand-in for the azure-bing-search client's AzureSearchImageResult: one picture found by
// AzureSearchImageQuery.
package net.billylieurance.azuresearch;

public class AzureSearchImageResult {

    String title;
    String mediaUrl;
    String sourceUrl;
    Thumbnail thumbnail;

    public String getTitle() {
        return title;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }
}
