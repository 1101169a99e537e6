/*
 * Tests the display ad and AdView against the service's 480x75 banner: the raw view's size and its
 * failure message, AdView scaling the ad to its layout's width, the minimum refresh interval,
 * refreshing only while the host is the top activity, and the refresher thread ending. Host makes
 * each ActivityManager lookup made off the main thread wait on a semaphore. This lets a test hold
 * AdView's background refresher between checks and observe the thread's state.
 */
package com.waps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DisplayAdTest extends ServiceTest {

    /** An app's activity with a layout for the ad. Its ad refresher waits at each check until the test lets it pass. */
    public static class Host extends Activity {
        /**
         * The semaphore starts with no permits, so the refresher blocks at its first check until a
         * test releases one.
         */
        final Semaphore checks = new Semaphore(0);
        /**
         * It is volatile because the refresher thread writes it and the test thread reads it.
         */
        volatile Thread refresher;
        LinearLayout adLayout;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            adLayout = new LinearLayout(this);
            setContentView(adLayout);
        }

        @Override
        public Object getSystemService(String name) {
            // Only lookups made off the main looper are held, so the test's own lookup on the main
            // thread passes straight through.
            if (ACTIVITY_SERVICE.equals(name) && Looper.myLooper() != Looper.getMainLooper()) {
                refresher = Thread.currentThread();
                checks.acquireUninterruptibly();
            }
            return super.getSystemService(name);
        }
    }

    @Test
    public void displayAdHandsOnViewOfAdSizeOrFailure() throws Exception {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        DisplayAdNotifier notifier = new DisplayAdNotifier() {
            public void getDisplayAdResponse(View view) {
                received.add(view);
            }

            public void getDisplayAdResponseFailed(String error) {
                received.add(error);
            }
        };
        connect(activity).getDisplayAd(notifier);
        // The raw view keeps the banner's pixel size, 480 by 75.
        ViewGroup.LayoutParams size = ((View) received.poll(10, TimeUnit.SECONDS)).getLayoutParams();
        assertEquals(480, size.width);
        assertEquals(75, size.height);

        // Once the service is stopped, the request fails and the notifier receives the fixed
        // failure text instead of a view.
        service.stop();
        appConnect.getDisplayAd(notifier);
        assertEquals("无法获取广告", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void adViewFillsLayoutWidthAtAdRatio() throws Exception {
        final Host host = Robolectric.buildActivity(Host.class).setup().get();
        connect(host);
        new AdView(host, host.adLayout).DisplayAd();
        await(() -> host.adLayout.getChildCount() == 1);
        int width = host.adLayout.getWidth();
        assertTrue(width > 0);
        ViewGroup.LayoutParams size = host.adLayout.getChildAt(0).getLayoutParams();
        assertEquals(width, size.width);
        // The height keeps the ad's 480:75 ratio at the layout's width; for example, a 320-wide
        // layout gives 320*75/480 = 50 with integer division.
        assertEquals(width * 75 / 480, size.height);
    }

    @Test
    public void refreshIntervalIsAtLeastTwentySeconds() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        connect(host);
        // An interval of 10 is raised to 20, while 60 is kept; AdView.second is static, so the
        // second call overwrites the first call's value.
        new AdView(host, host.adLayout).DisplayAd(10);
        assertEquals(20, AdView.second);
        new AdView(host, host.adLayout).DisplayAd(60);
        assertEquals(60, AdView.second);
        // Each DisplayAd call fetches once right away, so the two calls make two requests.
        told("ad/display", 2);
    }

    @Test
    public void refreshesOnlyWhileInFront() throws Exception {
        final Host host = Robolectric.buildActivity(Host.class).setup().get();
        connect(host);
        ActivityManager am = (ActivityManager) host.getSystemService(Activity.ACTIVITY_SERVICE);
        // With OffersWebView as the top activity, the host is not in front.
        shadowOf(am).setTasks(Collections.singletonList(task(new ComponentName(host, OffersWebView.class))));
        new AdView(host, host.adLayout).DisplayAd(20);
        told("ad/display", 1);
        // Zeroing last_time makes the interval look elapsed; if it is still 0 once the refresher
        // sleeps again, no refresh happened.
        AdView.last_time = 0;
        host.checks.release();
        await(() -> host.refresher != null && host.refresher.getState() == Thread.State.TIMED_WAITING);
        assertEquals(0, AdView.last_time);

        // With the host on top, the same released check leads to a third fetch.
        shadowOf(am).setTasks(Collections.singletonList(task(new ComponentName(host, Host.class))));
        new AdView(host, host.adLayout).DisplayAd(20);
        told("ad/display", 2);
        AdView.last_time = 0;
        host.checks.release();
        told("ad/display", 3);
    }

    @Test
    public void refresherEndsWhenShownAgainOrActivityFinishes() throws Exception {
        final Host host = Robolectric.buildActivity(Host.class).setup().get();
        connect(host);
        AdView adView = new AdView(host, host.adLayout);
        adView.DisplayAd(20);
        await(() -> host.refresher != null);
        final Thread first = host.refresher;
        // It is cleared so that any later non-null value can only come from a new refresher
        // thread.
        host.refresher = null;
        host.checks.release();
        await(() -> first.getState() == Thread.State.TIMED_WAITING);

        // Showing the ad again ends the first refresher and starts a second one, which records
        // itself at its first check.
        adView.DisplayAd(20);
        await(() -> first.getState() == Thread.State.TERMINATED && host.refresher != null);
        final Thread second = host.refresher;
        // After finish(), the released check makes the second thread end instead of sleeping
        // again.
        host.finish();
        host.checks.release();
        await(() -> second.getState() == Thread.State.TERMINATED);
    }

    private static ActivityManager.RunningTaskInfo task(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        return task;
    }
}
