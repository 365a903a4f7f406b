/*
 * Shows the game's site in a full-screen WebView, and rebuilds the address from each launching
 * intent. Both the first launch and every later notification tap pass through open(), which
 * appends the intent's "link" to the site address. When the intent carries a "call" id, open()
 * also cancels that call's notification.
 */
package com.daldavo.kusatma;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Oyun bir WebView içinde açılır; bildirimler "link" ile ekranını, "call" ile aramayı getirir.
 */
public class MainActivity extends Activity {

    private WebView web;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Oyunun kendi bağlantıları uygulamanın içinde kalsın
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        // Runs after setContentView so that the WebView field is already set when open() loads
        // into it.
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent() calls return this newest tap rather
        // than the first launch.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        // Arama açıldı - zil sussun
        if (intent.hasExtra("call")) {
            NotificationManager m = getSystemService(NotificationManager.class);
            if (m != null) m.cancel(intent.getIntExtra("call", 0));
        }
        String link = intent.getStringExtra("link");
        // The link is appended with no separator, so links are relative paths such as oyun/magaza.
        // With no link, the bare site address loads.
        web.loadUrl(getString(R.string.site) + (link != null ? link : ""));
    }
}
