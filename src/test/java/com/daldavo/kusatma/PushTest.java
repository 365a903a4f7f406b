/*
 * Feeds FCM-style messages to the Push service under Robolectric and inspects what
 * NotificationManager ends up holding. The only() helper requires exactly one active notification.
 * The opens() helper requires that its tap intent targets MainActivity. Together they cover
 * ordinary messages, notification-payload messages, messages that are dropped, ringing calls and
 * how they stop, the range of call ids, and storing the push token.
 */
package com.daldavo.kusatma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager m = app.getSystemService(NotificationManager.class);

    /**
     * Fails unless exactly one notification is active, so each test also proves nothing extra was
     * posted.
     */
    private Notification only() {
        StatusBarNotification[] all = m.getActiveNotifications();
        assertEquals(1, all.length);
        return all[0].getNotification();
    }

    private static Intent opens(Notification n) {
        // Reads back the intent saved inside the PendingIntent. The extras a tap would deliver to
        // MainActivity can only be checked this way.
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void messageOpensTheGameAtItsLink() {
        Start.push("title=Davet,body=Oyuna gel,link=oyun/davet");
        Notification n = only();
        assertEquals("kusatma", n.getChannelId());
        assertEquals("Kuşatma", m.getNotificationChannel("kusatma").getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, m.getNotificationChannel("kusatma").getImportance());
        assertEquals("Davet", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Oyuna gel", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0xFFFF6B2C, n.color);
        assertEquals("oyun/davet", opens(n).getStringExtra("link"));
    }

    @Test
    public void notificationPayloadGivesTitleAndBodyButDataGivesTheLink() {
        // The gcm.n.e=1 key marks a notification payload, and its gcm.n.title wins over the data
        // "title". The expected title is "Duyuru", not "Veri". The link still comes from the plain
        // data keys.
        Start.push("title=Veri,gcm.n.e=1,gcm.n.title=Duyuru,gcm.n.body=Yeni sezon,link=oyun/duyuru");
        Notification n = only();
        assertEquals("kusatma", n.getChannelId());
        assertEquals("Duyuru", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yeni sezon", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("oyun/duyuru", opens(n).getStringExtra("link"));
    }

    @Test
    public void messageWithoutTitleShowsNothing() {
        // A body and link without a title must post nothing at all.
        Start.push("body=Sessiz,link=oyun");
        assertEquals(0, m.getActiveNotifications().length);
    }

    @Test
    public void callRingsUntilCancelledOrDeclined() {
        Start.push("type=call,cid=7,n=Ali");
        Notification n = only();
        // The notification id is derived from cid, which lets a later callend or a tap cancel the
        // same notification.
        assertEquals(Push.callId("7"), m.getActiveNotifications()[0].getId());
        assertEquals("kusatma-call", n.getChannelId());
        assertNotNull(m.getNotificationChannel("kusatma-call").getSound());
        assertEquals("📞 Ali", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.FLAG_INSISTENT, n.flags & Notification.FLAG_INSISTENT);
        assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
        // The expected timeout is 45000 ms, so an unanswered call stops ringing by itself after 45
        // seconds.
        assertEquals(45000, n.getTimeoutAfter());
        // The full-screen intent, the tap and the "Aç" action all share one PendingIntent.
        // Answering by any of these routes opens the friends screen and cancels the ringing.
        assertEquals(n.contentIntent, n.fullScreenIntent);
        Intent tap = opens(n);
        assertEquals("oyun/arkadaslar", tap.getStringExtra("link"));
        assertEquals(Push.callId("7"), tap.getIntExtra("call", 0));
        assertArrayEquals(new String[]{"Reddet", "Aç"},
                new String[]{n.actions[0].title.toString(), n.actions[1].title.toString()});
        assertEquals(n.contentIntent, n.actions[1].actionIntent);

        // The callend message carries only the cid, which is enough to find and remove the cid 7
        // notification.
        Start.push("type=callend,cid=7");
        assertEquals(0, m.getActiveNotifications().length);

        // No name: "Arkadaşın"; Reddet's broadcast reaches Decline through the manifest.
        Start.push("type=call,cid=8");
        n = only();
        assertEquals("📞 Arkadaşın", n.extras.getString(Notification.EXTRA_TITLE));
        app.sendBroadcast(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        // The broadcast is only delivered once the main looper runs, so the check must come after
        // idle().
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, m.getActiveNotifications().length);
    }

    @Test
    public void callIdStaysInItsRange() {
        // "call-1" hashes to -1367777150, and -1367777150 % 4096 is -3966.
        assertEquals(20480 + 3966, Push.callId("call-1"));
        // A null id maps to the base 20480 itself.
        assertEquals(20480, Push.callId(null));
    }

    @Test
    public void newTokenIsKept() {
        // The token must be stored under the key "push" in the private "kusatma" preferences.
        Robolectric.setupService(Push.class).onNewToken("t0k3n");
        assertEquals("t0k3n", app.getSharedPreferences("kusatma", Context.MODE_PRIVATE).getString("push", null));
    }
}
