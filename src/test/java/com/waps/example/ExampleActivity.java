/*
 * Builds a vertical screen in code: an ad layout on top, then buttons that open the offer wall,
 * read the points and spend ten, and finally a text showing the last points result. The activity
 * is itself the notifier for both points calls. The banner request is posted to the ad layout so
 * that it runs after the layout has been measured.
 */
package com.waps.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.waps.AdView;
import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

/** An app's screen that uses the SDK: a banner, the offer wall, and the user's points. */
public class ExampleActivity extends Activity implements UpdatePointsNotifier {
    LinearLayout adLayout;
    TextView pointsText;
    Button offersButton;
    Button pointsButton;
    Button spendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppConnect appConnect = AppConnect.getInstance(this);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        adLayout = new LinearLayout(this);
        screen.addView(adLayout);
        // Each listener uses the appConnect instance taken at the start of onCreate, and passes
        // this activity as the context or the notifier.
        offersButton = addButton(screen, "offers", v -> appConnect.showOffers(this));
        pointsButton = addButton(screen, "points", v -> appConnect.getPoints(this));
        spendButton = addButton(screen, "spend 10", v -> appConnect.spendPoints(10, this));
        pointsText = new TextView(this);
        screen.addView(pointsText);
        setContentView(screen);
        // AdView scales the ad to the layout's width: ask for it once the layout has one.
        adLayout.post(() -> new AdView(this, adLayout).DisplayAd());
    }

    private Button addButton(LinearLayout screen, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        screen.addView(button);
        return button;
    }

    @Override
    public void getUpdatePoints(String currencyName, int points) {
        // For example, a balance of 100 in 金币 shows as 金币: 100.
        showPoints(currencyName + ": " + points);
    }

    @Override
    public void getUpdatePointsFailed(String error) {
        showPoints(error);
    }

    private void showPoints(final String text) {
        // setText must run on the UI thread, and the points callbacks may arrive on another
        // thread.
        runOnUiThread(() -> pointsText.setText(text));
    }
}
