/*
 * Turns incoming FCM messages into system notifications. onMessageReceived sends messages whose
 * data type is "call" or "callend" to call(), which either posts a ringing call notification or
 * cancels it, keyed by callId(cid). Every other message becomes an ordinary notification on the
 * general channel, built from the notification payload when present or else from the data fields.
 * Each path makes sure its channel exists before posting, and onNewToken only stores the refreshed
 * token under "push" in the "kusatma" preferences.
 */
package com.daldavo.kusatma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM bildirimleri: mesajlar, istekler, davetler, duyurular ve sesli aramalar.
 */
public class Push extends FirebaseMessagingService {

    static final String CHANNEL = "kusatma";

    static void channel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager m = c.getSystemService(NotificationManager.class);
        // Returns when no manager is available or the channel already exists, so calling this
        // before every notification creates the channel only once.
        if (m == null || m.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Kuşatma", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Mesajlar, arkadaşlık istekleri, davetler ve duyurular");
        m.createNotificationChannel(ch);
    }

    @Override
    public void onNewToken(String token) {
        // Token yenilendi - yalnız önbelleğe yazılır.
        getSharedPreferences("kusatma", MODE_PRIVATE).edit().putString("push", token).apply();
    }

    // Gelen arama kanalı: tam ekran açılan, yüksek öncelikli bildirim.
    static final String CALL = "kusatma-call";

    /**
     * Same create-once pattern as channel(), but this channel carries the ringtone sound,
     * vibration and public lockscreen visibility, which are fixed at creation.
     */
    static void callChannel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager m = c.getSystemService(NotificationManager.class);
        if (m == null || m.getNotificationChannel(CALL) != null) return;

        // DIKKAT: ses kanala bir kez yazılıyor - sonradan değişmiyor. Bu yüzden
        // telefondaki ZİL SESİ burada belirleniyor (USAGE_NOTIFICATION_RINGTONE).
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        NotificationChannel ch = new NotificationChannel(CALL, "Aramalar",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Arkadaşların seni sesli aradığında telefon gibi çalar");
        ch.setSound(RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_RINGTONE), attrs);
        ch.enableVibration(true);
        // Alternating off/on durations in milliseconds: start at once, vibrate 800, pause 600,
        // vibrate 800, pause 600.
        ch.setVibrationPattern(new long[]{0, 800, 600, 800, 600});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        m.createNotificationChannel(ch);
    }

    /**
     * Maps a call id to a notification id in 20480..24575, since hashCode % 4096 lies in
     * -4095..4095 and abs brings it to 0..4095. For example, a hash of -5000 gives -904, then 904,
     * then 21384. A null cid is treated like an empty one, so all such calls share one id.
     */
    static int callId(String cid) {
        // Tekrar eden güncellemeler aynı bildirimi ezsin; negatif olmasın
        return 20480 + Math.abs((cid == null ? "" : cid).hashCode() % 4096);
    }

    private void call(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        String cid = d.get("cid");
        String name = d.get("n");

        NotificationManager m = getSystemService(NotificationManager.class);
        if (m == null) return;

        // Sunucu "iptal" dedi - aramayı/bildirimi kapat
        if ("callend".equals(d.get("type"))) {
            // Cancelling works only when the callend message carries the same cid as the call,
            // because the id is recomputed from it.
            m.cancel(callId(cid));
            return;
        }

        callChannel(this);

        // Passes the call's notification id to MainActivity as the "call" extra.
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("link", "oyun/arkadaslar")
                .putExtra("call", callId(cid));
        // Bildirime dokununca oyun arkadaşlar ekranında açılır
        PendingIntent tap = PendingIntent.getActivity(this, callId(cid), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Reddet - oyunu açmadan Decline'a yayın gönderir
        Intent dec = new Intent(this, Decline.class).putExtra("id", callId(cid));
        // Using callId as the request code gives each call its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras when the same call is posted again.
        PendingIntent decline = PendingIntent.getBroadcast(this, callId(cid), dec,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel-based builder is used on O and above; older versions fall back to the legacy
        // builder, where setPriority takes effect.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CALL)
                : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat)
                .setColor(0xFF22C55E)
                .setContentTitle("📞 " + (name != null ? name : "Arkadaşın"))
                .setContentText("Kuşatma'dan sesli arama · açmak için dokun")
                .setCategory(Notification.CATEGORY_CALL)
                // Tam ekran açılış: kilit ekranında ve başka uygulamadayken de telefon gibi açılır
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(tap)
                .setFullScreenIntent(tap, true)
                .addAction(new Notification.Action.Builder(null, "Reddet", decline).build())
                .addAction(new Notification.Action.Builder(null, "Aç", tap).build());

        // 45 sn sonra kendisi kaybolsun
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setTimeoutAfter(45000);

        Notification n = b.build();
        n.flags |= Notification.FLAG_INSISTENT; // ses, bildirim kapanana dek tekrar etsin
        // Posting under the same id replaces an earlier notification for the same cid instead of
        // stacking a new one.
        m.notify(callId(cid), n);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Arama ve iptal mesajları ayrı işlenir
        if ("call".equals(msg.getData().get("type")) || "callend".equals(msg.getData().get("type"))) {
            // call() handles both posting and cancelling.
            call(msg);
            return;
        }

        Map<String, String> d = msg.getData();
        String title = d.get("title");
        String body = d.get("body");
        String link = d.get("link");
        // When a notification payload exists, its title and body replace the data values, even if
        // they are null; the link always comes from the data.
        if (msg.getNotification() != null) {
            RemoteMessage.Notification ntf = msg.getNotification();
            title = ntf.getTitle();
            body = ntf.getBody();
        }
        // Messages without a title are dropped and show nothing.
        if (title == null) return;

        channel(this);
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (link != null) open.putExtra("link", link);
        // A time-based request code gives each notification a separate PendingIntent, so one
        // message's link extra does not overwrite another's.
        PendingIntent pi = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setColor(0xFFFF6B2C);

        NotificationManager nm = getSystemService(NotificationManager.class);
        // Masking to the low 28 bits keeps the time-based id non-negative; ids that differ per
        // millisecond let each message appear as its own notification.
        if (nm != null) nm.notify((int) (System.currentTimeMillis() & 0x0FFFFFFF), b.build());
    }
}
