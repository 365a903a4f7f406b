/*
 * Drives MainActivity under Robolectric through one launch and two new taps. Each step checks the
 * address the WebView last loaded. A ringing call is posted first so the test can confirm that the
 * launch intent's "call" extra cancels it.
 */
package com.daldavo.kusatma;

import static org.junit.Assert.assertEquals;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void opensTheLinkStopsTheRingingAndFollowsANewTap() {
        // Posts a real call notification for cid 7, so the later empty-notification check shows
        // the cancel worked rather than that nothing was posted.
        Start.push("type=call,cid=7,n=Ali");
        int id = Push.callId("7");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("link", "oyun/arkadaslar").putExtra("call", id)).setup();
        assertEquals("http://localhost:8080/oyun/arkadaslar", Start.loaded(c.get()));
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);

        c.newIntent(new Intent(app, MainActivity.class).putExtra("link", "oyun/magaza"));
        assertEquals("http://localhost:8080/oyun/magaza", Start.loaded(c.get()));
        // An intent with no extras must fall back to the bare site address, not keep the previous
        // link.
        c.newIntent(new Intent(app, MainActivity.class));
        assertEquals("http://localhost:8080/", Start.loaded(c.get()));
    }
}
