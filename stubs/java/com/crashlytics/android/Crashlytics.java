// Stand-in for Crashlytics (not served by any registry): crash reporting goes nowhere.
package com.crashlytics.android;

public class Crashlytics {

    public static void setUserName(String name) {
    }
}
