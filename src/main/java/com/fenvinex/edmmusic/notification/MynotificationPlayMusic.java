/*
 * A Notification subclass that only keeps the Context given to its constructor; its
 * NotificationManager field is left unset here.
 */
package com.fenvinex.edmmusic.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class MynotificationPlayMusic extends Notification {
    public Context context;
    public NotificationManager manager;


    public MynotificationPlayMusic(Context context) {
        this.context = context;
    }
}
