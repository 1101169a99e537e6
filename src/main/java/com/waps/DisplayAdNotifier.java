/*
 * Callback for display-ad results: a view on success, an error text on failure.
 */
package com.waps;

import android.view.View;

public interface DisplayAdNotifier{
	public void getDisplayAdResponse(View view);
	public void getDisplayAdResponseFailed(String error);
}
