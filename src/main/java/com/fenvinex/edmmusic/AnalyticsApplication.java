package com.fenvinex.edmmusic;

import android.app.Application;

/**
 * The app's Application class; both activities cast getApplication() to it.
 */
public class AnalyticsApplication extends Application {
}
