/*
 * Loads the contact QR image on the executor and decodes it; a failed load or decode gives null.
 * The result goes back to the UI thread through ResultDispatcher mode 2.
 */
package com.melrotec.menglong.energy;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;

final class QrLoader implements Runnable {
    final MainActivity activity;
    final Dialog dialog;
    final TextView hintView;
    final ImageView qrView;
    final String url;

    QrLoader(MainActivity activity, Dialog dialog, TextView hintView, ImageView qrView, String url) {
        this.activity = activity;
        this.dialog = dialog;
        this.hintView = hintView;
        this.qrView = qrView;
        this.url = url;
    }

    @Override
    public final void run() {
        Bitmap bitmap = null;
        try {
            HttpURLConnection connection = NetworkApi.open(url);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            connection.disconnect();
        } catch (Throwable ignored) { }
        activity.handler.post(new ResultDispatcher(this, bitmap, 2));
    }
}
