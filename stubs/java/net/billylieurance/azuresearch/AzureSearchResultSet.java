// Stand-in for the azure-bing-search client's AzureSearchResultSet: the results of one query page.
package net.billylieurance.azuresearch;

import java.util.ArrayList;

public class AzureSearchResultSet<T> {

    private final ArrayList<T> asrs = new ArrayList<T>();

    public ArrayList<T> getAsrs() {
        return asrs;
    }
}
