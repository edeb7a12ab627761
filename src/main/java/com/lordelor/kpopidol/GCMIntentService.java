/*
 * Handles GCM push callbacks for the app. On registration, the token is POSTed to the API with a
 * salted, SHA-1-hashed device id. On unregistration, a DELETE is sent with the token in the query
 * string. Each incoming message becomes a status-bar notification that opens MainActivity with the
 * message's url extra. The device id is computed once and then kept in a static field shared by
 * all calls.
 */
package com.lordelor.kpopidol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GCMIntentService extends GCMBaseIntentService {
    public GCMIntentService() {
        // The sender id tells the GCM base service which sender to register for and accept
        // messages from.
        super(Config.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String token) {
        sendPushToken(context, token);
    }

    /**
     * This is public and static, so it can resend a token outside the registration callback. It
     * sends the hashed device id with the token as form parameters.
     */
    public static void sendPushToken(Context context, String pushToken) {
        final String deviceId = getDeviceId(context);

        Log.v("IdolApp", "Trying to register push token (device_id=" + deviceId + ")");

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("device_id", deviceId);
        params.put("token", pushToken);

        // Success responses are ignored and only failures are logged, so a failed upload is not
        // retried here.
        client.post("https://" + Config.API_HOST + "/app/idol/tokens",
                params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(Throwable error, String content) {
                        Log.e("IdolApp", "Failed to register push token", error);
                    }
                });
    }

    @Override
    protected void onUnregistered(Context context, String token) {
        getDeviceId(context);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams("token", token);

        // The token is appended as a query string because this delete call takes only a URL.
        String url = AsyncHttpClient.getUrlWithQueryString(
                "https://" + Config.API_HOST + "/app/idol/tokens", params);
        client.delete(url, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                Log.e("IdolApp", "Failed to unregister push token");
            }
        });
    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // A fixed id of 0 makes each new message replace the previous notification rather than
        // stack.
        final int notificationId = 0;
        final Bundle extras = intent.getExtras();
        final String msg = extras.getString("message");
        final String title = context.getResources().getString(R.string.app_name);
        final String url = extras.getString("url");

        @SuppressWarnings("deprecation")
        Notification notification = new Notification(R.drawable.ic_stat_notification, msg, System
                .currentTimeMillis());

        notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        notificationIntent.putExtra("url", url);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought forward and receives
        // the intent instead of being duplicated.
        notificationIntent
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 always matches the last pending intent. CANCEL_CURRENT replaces it so the
        // newest url extra is delivered, and ONE_SHOT lets it fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        notification.setLatestEventInfo(context, title, msg, contentIntent);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notification);
    }

    /**
     * Produces two lowercase hex digits per byte, high nibble first. For example, byte 0xAB (int
     * -85) gives 0xA after >>>4 and &0x0F, so the output is "ab".
     */
    private static String convertToHex(byte[] hashbytes) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < hashbytes.length; i++) {
            int halfbyte = (hashbytes[i] >>> 4) & 0x0F;

            int two_halfs = 0;
            // The do-while body runs exactly twice: once for the high nibble and once for the low
            // nibble.
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = hashbytes[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    private static String sha1(String text) {
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        try {
            // ISO-8859-1 encodes one byte per char, so text.length() equals the byte count passed
            // to update.
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return convertToHex(md.digest());
    }

    /**
     * The static cache means the telephony, reflection and hashing work in getDeviceId runs only
     * on the first call.
     */
    private static String sDeviceId = null;

    public static String getDeviceId(Context context) {
        if (sDeviceId == null) {
            final TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();

            // When telephony gives no id, Build.SERIAL is tried. Any reflection exception falls
            // back to ANDROID_ID.
            if (deviceId == null) {
                try {
                    // Build.SERIAL is read by reflection, falling back to ANDROID_ID
                    deviceId = (String) Build.class.getField("SERIAL").get(null);
                } catch (Exception e1) {
                    deviceId = Settings.Secure.getString(
                            context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);

                }
            }

            // The result is "android_" followed by 40 hex characters, the SHA-1 of the salt joined
            // to the raw id.
            sDeviceId = "android_" + sha1(Config.DEVICE_ID_SALT + deviceId);
        }

        return sDeviceId;
    }
}
