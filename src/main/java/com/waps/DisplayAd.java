/*
 * Builds the display-ad request URL from the service URL, a fixed path and the caller's
 * parameters, then downloads the image on a new thread. It turns the image into an ImageView whose
 * layout size is the bitmap's size in pixels. Both results go to the DisplayAdNotifier on that
 * worker thread, so a caller that adds the view to a layout must move back to the UI thread
 * itself.
 */
package com.waps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the service's display ad and hands it on as a view of the ad's size.
 */
public class DisplayAd {
	private static final String DISPLAY_AD = "DisplayAd";
	static final String DISPLAY_AD_URL_PATH = "ad/display?";
	private Context context;

	public DisplayAd(Context context) {
		this.context = context;
	}

	/**
	 * Asks the service for the ad off the UI thread; the notifier gets the view, or the failure, on the worker thread.
	 */
	public void getDisplayAdDataFromServer(final String serviceURL, final String urlParams, final DisplayAdNotifier notifier) {
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				try {
					// Spaces are escaped because the HttpGet constructor parses this text as a
					// URI, and a raw space would make it throw.
					String fullRequestURL = (serviceURL + DISPLAY_AD_URL_PATH + urlParams).replaceAll(" ", "%20");
					HttpResponse response = new DefaultHttpClient().execute(new HttpGet(fullRequestURL));
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						byte[] image = EntityUtils.toByteArray(response.getEntity());
						bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
					}
				} catch (Exception e) {
					// Failures are only logged here; the notifier learns of them through the
					// bitmap that is still null below.
					AppLog.e(DISPLAY_AD, "Exception: " + e.toString());
				}
				// A non-200 status, an exception and bytes that BitmapFactory cannot decode all
				// leave bitmap null, and all end in this one failure message.
				if (bitmap == null) {
					notifier.getDisplayAdResponseFailed("无法获取广告");
					return;
				}
				ImageView view = new ImageView(context);
				view.setImageBitmap(bitmap);
				// The size is the bitmap's pixels, not scaled to the screen; for example, a 480x75
				// banner gives a view laid out 480 by 75.
				view.setLayoutParams(new ViewGroup.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
				notifier.getDisplayAdResponse(view);
			}
		}.start();
	}
}
