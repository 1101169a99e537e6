/*
 * Checks AppConnect against OffersService: what connect/active reports about the device and app,
 * and how manifest meta-data overrides the app id, device id and channel. It also covers the
 * update-offer dialog and points reads and spending, with their failure messages. Results come
 * through ServiceTest's told and the Points notifier, which wait up to ten seconds. Update offers
 * are driven by setting AppConnect's static isUpdate to true through reflection and by changing
 * the package's versionName before each connect.
 */
package com.waps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppConnectTest extends ServiceTest {

    @Test
    public void connectReportsDeviceAndApp() throws Exception {
        connect(activity);
        Map<String, String> report = told("connect/active", 1).get(0);
        // Here the udid is the one stored under emulatorDeviceId in the appPrefrences preferences,
        // and the test expects it to begin with emulator.
        String udid = activity.getSharedPreferences("appPrefrences", 0).getString("emulatorDeviceId", null);
        assertTrue(udid.startsWith("emulator"));
        assertEquals(udid, report.get("udid"));
        assertEquals("demo-app-id", report.get("app_id"));
        assertEquals(Build.MODEL, report.get("device_name"));
        assertEquals(Build.VERSION.RELEASE, report.get("os_version"));
        assertEquals("1.0", report.get("app_version"));
        assertEquals("1.3", report.get("sdk_version"));
        assertEquals("com.waps.Activity", report.get("act"));
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        assertEquals("" + screen.widthPixels, report.get("device_width"));
        assertEquals("" + screen.heightPixels, report.get("device_height"));
        // Without WAPS_PID meta-data, the report carries no channel key at all, not even an empty
        // one.
        assertFalse(report.containsKey("channel"));

        // The stored emulator id stays the device's id.
        finish();
        connect(activity);
        // The second connect comes after finish() has cleared the instance, so it must reuse the
        // stored id rather than make a new one.
        assertEquals(udid, told("connect/active", 2).get(1).get("udid"));
    }

    @Test
    public void connectWithUserReportsUserId() throws Exception {
        // getInstance with a user id connects too, and the id goes out under the key userid.
        appConnect = AppConnect.getInstance(activity, "user-1");
        Map<String, String> report = told("connect/active", 1).get(0);
        assertEquals("user-1", report.get("userid"));
        assertEquals("demo-app-id", report.get("app_id"));
    }

    @Test
    public void manifestOverridesAppIdDeviceIdAndChannel() throws Exception {
        // The meta-data is edited on Robolectric's mutable package info before connect, so
        // AppConnect reads these values when it connects.
        Bundle metaData = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo("com.waps").applicationInfo.metaData;
        metaData.putString("WAPS_ID", "waps-id");
        metaData.putString("DEVICE_ID", "device-7");
        // WAPS_PID is stored as an int but is reported as the string 12.
        metaData.putInt("WAPS_PID", 12);
        connect(activity);
        Map<String, String> report = told("connect/active", 1).get(0);
        assertEquals("waps-id", report.get("app_id"));
        assertEquals("device-7", report.get("udid"));
        assertEquals("12", report.get("channel"));
    }

    @Test
    public void newerVersionOffersDownload() throws Exception {
        // After the positive button is clicked, idle() runs the main-looper work, so the
        // OffersWebView start is recorded on the activity's shadow.
        offerNewerVersion().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OffersWebView.class.getName(), started.getComponent().getClassName());
        String udid = told("connect/active", 1).get(0).get("udid");
        assertTrue(started.getStringExtra("URL").startsWith("http://api.example:8000/action/app/update?udid=" + udid + "&"));
        // The extra's key is isFinshClose, spelled this way, and its value is the string true.
        assertEquals("true", started.getStringExtra("isFinshClose"));
    }

    @Test
    public void laterStopsFurtherOffers() throws Exception {
        // After Later, a reconnect must show no new dialog, so the latest dialog is still the
        // first one. told(..., 2) makes sure the second connect did reach the service before that
        // is judged.
        AlertDialog offer = offerNewerVersion();
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        finish();
        AlertDialog latest = connectAndSettle();
        told("connect/active", 2);
        assertSame(offer, latest);
    }

    @Test
    public void pointsReachNotifier() throws Exception {
        // startingBalance applies only to a udid the service has not seen, so it is set before the
        // first points request.
        service.startingBalance = 250;
        Points points = new Points();
        connect(activity).getPoints(points);
        assertEquals("金币 250", points.next());
    }

    @Test
    public void spendingTakesFromBalanceOrIsRefused() throws Exception {
        Points points = new Points();
        // Spending 30 of the default 100 leaves 70; the next request, for 500, is more than the
        // balance and is refused with the service's message.
        connect(activity).spendPoints(30, points);
        assertEquals("金币 70", points.next());
        appConnect.spendPoints(500, points);
        assertEquals("积分不足", points.next());
        // The negative amount produces neither a callback nor a request: the next message is the
        // balance from getPoints, still 70, and only two spend requests reach the service.
        appConnect.spendPoints(-5, points);
        appConnect.getPoints(points);
        assertEquals("金币 70", points.next());
        assertEquals(2, service.told("account/spend").size());
    }

    @Test
    public void serviceDownFailsPointsAndSpending() throws Exception {
        // With the service stopped, both calls report failure through the notifier, each with its
        // own fixed message.
        service.stop();
        Points points = new Points();
        connect(activity).getPoints(points);
        assertEquals("无法更新积分", points.next());
        appConnect.spendPoints(10, points);
        assertEquals("消费积分失败.", points.next());
    }

    @Test
    public void versionsCompareByNumber() throws Exception {
        // The versions are compared by number: 1.10 is newer than 1.9, so an app at 1.10 gets no
        // offer from a service at 1.9. A null app version gets no offer either. finish() between
        // the two gives the second check a fresh instance.
        assertNull(offer("1.10", "1.9"));
        finish();
        assertNull(offer(null, "1.0"));
    }

    /** Connects, with the service's version newer than the app's. */
    private AlertDialog offerNewerVersion() throws Exception {
        AlertDialog dialog = offer("1.9", "1.10");
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Connects with these versions, as in a process that has shown no offer yet; the offer shown, if any. */
    private AlertDialog offer(String appVersion, String serviceVersion) throws Exception {
        // isUpdate is a static field, set through reflection so that each offer starts from a
        // state that can still show one.
        Field isUpdate = AppConnect.class.getDeclaredField("isUpdate");
        isUpdate.setAccessible(true);
        isUpdate.setBoolean(null, true);
        // Changing versionName on the mutable package info changes the app version that AppConnect
        // reads when it connects.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.waps").versionName = appVersion;
        service.version = serviceVersion;
        return connectAndSettle();
    }

    /** Connects and waits for its result; the latest offer, if any. */
    private AlertDialog connectAndSettle() throws Exception {
        connect(activity);
        // Tasks run in turn: once the points arrive, the connect has posted its result.
        Points points = new Points();
        appConnect.getPoints(points);
        points.next();
        // idle() runs the dialog work that the connect posted to the main looper, so the dialog
        // exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // This returns the latest dialog created so far, which can be one from earlier in the same
        // test; laterStopsFurtherOffers relies on that.
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
