/*
 * Test helpers shared by the other tests, plus a runnable start() that launches the app from
 * system properties. The push() helper builds an FCM receive intent from comma-separated key=value
 * pairs and passes it to a fresh Push service. The loaded() helper reads the WebView's last
 * address. start() prints the loaded game address, then every active notification with its
 * channel, title, text and action titles.
 */
package com.daldavo.kusatma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way its host does, here under Robolectric:
 * {@code mvn -q test -Dtest=Start -Dlink=oyun/arkadaslar -Dpush=type=call,cid=7,n=Ali}
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Hands Push an FCM message of key=value pairs, as the Firebase library does. */
    static void push(String pairs) {
        // This is the action an FCM message arrives with, so handleIntent() processes it like a
        // real delivery.
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (String kv : pairs.split(",")) {
            // The limit of 2 keeps any further '=' inside the value. A pair with no '=' throws on
            // p[1], and values cannot contain commas.
            String[] p = kv.split("=", 2);
            i.putExtra(p[0], p[1]);
        }
        // Each call sets up a new service instance, so no state is carried between pushes except
        // what the service stores.
        Robolectric.setupService(Push.class).handleIntent(i);
    }

    static String loaded(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Assumes the WebView set by setContentView is the content frame's first child.
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (System.getProperty("link") != null) intent.putExtra("link", System.getProperty("link"));
        System.out.println("game: " + loaded(Robolectric.buildActivity(MainActivity.class, intent).setup().get()));
        // The push is sent after the activity is up, so the printout reflects both the launch and
        // the message.
        if (System.getProperty("push") != null) push(System.getProperty("push"));
        NotificationManager m = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification s : m.getActiveNotifications()) {
            Notification n = s.getNotification();
            System.out.print("notification " + s.getId() + " [" + n.getChannelId() + "] "
                    + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
            // The null check is needed because notifications built without actions have a null
            // actions array.
            for (int i = 0; n.actions != null && i < n.actions.length; i++) System.out.print(" [" + n.actions[i].title + "]");
            System.out.println();
        }
    }
}
