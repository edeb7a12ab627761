/*
 * Robolectric tests send broadcasts through the manifest's GCM receiver into GCMIntentService.
 * They then check the posted notification, the tokens recorded by an HTTPS ApiServer on port 443,
 * the hashed device id and the URL that MainActivity loads. Results that may arrive later are
 * polled with await.
 */
package com.lordelor.kpopidol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import idolapp.ApiServer;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Through the manifest's GCM receiver to the service it starts.
    private void deliver(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the receiver, which queues the service start read next;
        // without it getNextStartedService would have no started service to build.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, giving a condition about ten seconds before the
        // final assert fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String shownUrl(ActivityController<MainActivity> controller) {
        // Reads the private webView field by reflection and asks its shadow for the last URL
        // passed to loadUrl.
        return shadowOf((WebView) ReflectionHelpers.getField(controller.get(), "webView")).getLastLoadedUrl();
    }

    @Test
    public void messagePostsNotificationThatOpensItsUrl() throws Exception {
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "New photos").putExtra("url", "https://m.idolapp.example/1"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        await(() -> shadowOf(manager).getNotification(0) != null);

        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(R.drawable.ic_stat_notification, notification.icon);
        assertEquals("IdolApp", shadowOf(notification).getContentTitle());
        assertEquals("New photos", shadowOf(notification).getContentText());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://m.idolapp.example/1", opened.getStringExtra("url"));
    }

    @Test
    public void registrationSendsTokenAndUnregistrationDeletesIt() throws Exception {
        ApiServer server = new ApiServer();
        try {
            Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
            deliver(new Intent(registration).putExtra("registration_id", "token-1"));
            // The server maps each token to a device id, so this waits until token-1 is posted
            // with this device's id.
            await(() -> GCMIntentService.getDeviceId(app).equals(server.tokens.get("token-1")));

            deliver(registration.putExtra("unregistered", "token-1"));
            await(server.tokens::isEmpty);
        } finally {
            server.stop();
        }
    }

    @Test
    public void deviceIdHashesSaltedTelephonyId() {
        // Clearing the static sDeviceId makes getDeviceId recompute from the telephony id set
        // below.
        ReflectionHelpers.setStaticField(GCMIntentService.class, "sDeviceId", null);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        assertEquals("android_191632cfdcf3502345cf58378c7cbb4ff7b3f5ce", GCMIntentService.getDeviceId(app));
    }

    @Test
    public void mainScreenShowsGivenOrDefaultPageRegistersAndFollowsNewIntents() {
        Intent withUrl = new Intent().putExtra("url", "https://m.idolapp.example/a");
        assertEquals("https://m.idolapp.example/a",
                shownUrl(Robolectric.buildActivity(MainActivity.class, withUrl).setup()));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With no url extra the activity falls back to the host root, so this expects
        // Config.WEB_HOST to be m.idolapp.example.
        assertEquals("https://m.idolapp.example/", shownUrl(controller));
        // GCMRegistrar.register in onCreate starts a REGISTER intent carrying the sender, which is
        // the next service recorded by the shadow.
        assertEquals(Config.SENDER_ID, shadowOf(app).getNextStartedService().getStringExtra("sender"));

        controller.newIntent(withUrl.putExtra("url", "https://m.idolapp.example/b"));
        assertEquals("https://m.idolapp.example/b", shownUrl(controller));
    }
}
