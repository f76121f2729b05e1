package com.wellenex.android.lib.support.v4.widget.gridview;

public final class R {
    public static final class string {
        public static final int app_name = 2131165340;
        public static final int hello = 2131165475;
    }
    public static final class layout {
        public static final int main = 2130903160;
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837878;
    }
}
