// Stand-in for the azure-bing-search client's AzureSearchImageQuery: asks the Bing image search of
// the Azure Marketplace (JSON format, Basic auth with the app id as account key) for one page of
// results. Its URL is the system property whichit.bing_url, else the Marketplace's; a failed query
// leaves an empty result set.
package net.billylieurance.azuresearch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class AzureSearchImageQuery {

    private String appid;
    private String query;
    private int page = 1;
    private int perPage = 50;
    private AzureSearchResultSet<AzureSearchImageResult> queryResult;

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public void nextPage() {
        page++;
    }

    public AzureSearchResultSet<AzureSearchImageResult> getQueryResult() {
        return queryResult;
    }

    public void doQuery() {
        queryResult = new AzureSearchResultSet<AzureSearchImageResult>();
        try {
            String url = System.getProperty("whichit.bing_url", "https://api.datamarket.azure.com/Bing/Search/v1/Image")
                    + "?Query=" + URLEncoder.encode("'" + query + "'", "UTF-8")
                    + "&$top=" + perPage + "&$skip=" + (page - 1) * perPage + "&$format=json";
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            String key = appid + ":" + appid;
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8)));
            try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                JsonObject d = new JsonParser().parse(in).getAsJsonObject().getAsJsonObject("d");
                for (JsonElement e : d.getAsJsonArray("results")) {
                    JsonObject r = e.getAsJsonObject();
                    AzureSearchImageResult result = new AzureSearchImageResult();
                    result.title = text(r, "Title");
                    result.mediaUrl = text(r, "MediaUrl");
                    result.sourceUrl = text(r, "SourceUrl");
                    if (r.has("Thumbnail") && r.get("Thumbnail").isJsonObject()) {
                        result.thumbnail = new Thumbnail();
                        result.thumbnail.mediaUrl = text(r.getAsJsonObject("Thumbnail"), "MediaUrl");
                    }
                    queryResult.getAsrs().add(result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
