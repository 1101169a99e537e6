/*
 * Drives ExampleActivity end to end against OffersService. The offers button's intent opens a wall
 * on the offer list, the points button shows the starting 100, spending ten shows 90, and the
 * banner added to the ad layout spans the layout's width. Each step waits on the screen's text or
 * layout, because results arrive from other threads.
 */
package com.waps.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.waps.AppConnect;
import com.waps.OffersWebView;
import com.waps.ServiceTest;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Opens the example against the stand-in, presses each button in turn and prints what the screen shows. */
public class ExampleActivityTest extends ServiceTest {

    @Test
    public void exampleUsesTheSdk() throws Exception {
        final ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The result is kept in appConnect so that ServiceTest clears it after the test.
        appConnect = AppConnect.getInstance(example);

        example.offersButton.performClick();
        Intent offers = shadowOf(example).getNextStartedActivity();
        OffersWebView wall = Robolectric.buildActivity(OffersWebView.class, offers).setup().get();
        WebView web = (WebView) view(wall, "offersWebView");
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("offer wall: " + url);
        assertTrue(url.startsWith("http://app.offers.example:8000/action/account/offerlist?udid="));

        example.pointsButton.performClick();
        await(() -> example.pointsText.getText().length() > 0);
        System.out.println("points: " + example.pointsText.getText());
        assertEquals("金币: 100", example.pointsText.getText().toString());

        example.spendButton.performClick();
        // The test waits until the text no longer ends in 100, which means the spend result has
        // replaced the earlier balance.
        await(() -> !example.pointsText.getText().toString().endsWith("100"));
        System.out.println("after spend 10: " + example.pointsText.getText());
        assertEquals("金币: 90", example.pointsText.getText().toString());

        // The ad check comes last, which gives the posted banner request time to finish.
        await(() -> example.adLayout.getChildCount() == 1);
        View ad = example.adLayout.getChildAt(0);
        System.out.println("ad: " + ad.getLayoutParams().width + "x" + ad.getLayoutParams().height
                + " in a layout " + example.adLayout.getWidth() + " wide");
        assertEquals(example.adLayout.getWidth(), ad.getLayoutParams().width);
    }
}
