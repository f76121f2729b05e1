// Stand-in for the GridViewCompat library (not served by any registry): the app uses only
// GridView's own multi-choice API, so a plain GridView inflated from layouts does.
package com.wellenex.android.lib.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewCompat extends GridView {

    public GridViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
