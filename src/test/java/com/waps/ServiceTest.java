/*
 * Base class for the SDK's Robolectric tests. Before each test it starts a new OffersService and a
 * plain activity. After each test it waits for the SDK's queued AsyncTask work, then clears
 * AppConnect and stops the service. Helpers wait on the main looper for a condition or for a
 * number of logged requests, find SDK views by id name, and collect points callbacks in a queue.
 */
package com.waps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.OffersService;

/** Each test runs against a fresh stand-in service, from an activity of the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTest {
    protected OffersService service;
    Activity activity;
    protected AppConnect appConnect;
    /**
     * AppConnect.finalize() clears the shared instance, and the collector calls it too: the instances
     * that tests are done with stay here, so that it never clears a later one.
     */
    private static final List<AppConnect> finished = new ArrayList<>();

    @Before
    public void startService() throws Exception {
        service = OffersService.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopService() throws Exception {
        // The SDK's requests still queued reach this test's service, not the next one's.
        CountDownLatch drained = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in turn, so the latch opens only after every task queued
        // before it has finished; the wait is capped at ten seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
        finish();
        service.stop();
    }

    /** Clears AppConnect's instance, as between tests. */
    protected void finish() {
        if (appConnect != null) {
            finished.add(appConnect);
            appConnect.finalize();
            appConnect = null;
        }
    }

    /** A view of the SDK's layout, looked up by its id's name as OffersWebView does. */
    protected static View view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", "com.waps"));
    }

    AppConnect connect(Context context) {
        // The instance is kept in appConnect so that finish() clears it after the test.
        return appConnect = AppConnect.getInstance(context);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The deadline is checked only after the condition fails, so a condition that holds on
            // its first call passes even past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to run, since idling the main looper does
            // not run them.
            Thread.sleep(20);
        }
    }

    /** The requests for an action that the service was told, once there are that many. */
    List<Map<String, String>> told(final String action, final int count) throws Exception {
        // It waits for at least count requests, then returns all of them, which can be more than
        // count.
        await(() -> service.told(action).size() >= count);
        return service.told(action);
    }

    /** A notifier as an app writes one; it keeps what it receives. */
    static class Points implements UpdatePointsNotifier {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        public void getUpdatePoints(String currencyName, int points) {
            received.add(currencyName + " " + points);
        }

        public void getUpdatePointsFailed(String error) {
            received.add(error);
        }

        String next() throws InterruptedException {
            // Returns null when nothing arrives within ten seconds, so an assert on the value
            // fails instead of hanging.
            return received.poll(10, TimeUnit.SECONDS);
        }
    }
}
