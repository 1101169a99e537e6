/*
 * Shows a display ad inside the given LinearLayout and refreshes it on a timer. DisplayAd asks
 * AppConnect for an ad right away, then starts a background loop that asks again once the interval
 * has passed, if this context's activity is in front. Replies come through the DisplayAdNotifier
 * callbacks, which size the view and post mUpdateResults to mHandler so the layout changes on the
 * handler's thread. last_time and second are static, so every instance shares them.
 */
package com.waps;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

public class AdView implements DisplayAdNotifier{
	final Handler mHandler = new Handler();
    LinearLayout adLinearLayout;
    Context context;
    boolean update_display_ad = false;
	static long last_time = 0;
	static int second = 30;
	String mainName;
	Thread global_ad_thread;
	public AdView(Context context,LinearLayout adLinearLayout) {
		this.context = context;
		this.adLinearLayout = adLinearLayout;
	}
	
	public void DisplayAd(){
		DisplayAd(second);
	}
	public void DisplayAd(int second){
		showADS();
		last_time = System.currentTimeMillis();
		AdView.second = second;
		// Values below 20 are raised to 20; DisplayAd(10) refreshes every 20 seconds.
		if(AdView.second < 20){
			AdView.second = 20;
		}
		// Interrupting the old loop makes its sleep throw, so the catch ends it and only one loop
		// runs per instance.
		if(global_ad_thread != null){
			global_ad_thread.interrupt();
		}
		global_ad_thread = new Thread(){
			public void run(){
			   try{
					while(true){
						ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
						List < ActivityManager.RunningTaskInfo > taskList = am.getRunningTasks(2);
						if (taskList != null && !taskList.isEmpty()) {
							long diff_time = System.currentTimeMillis() - last_time;
							ActivityManager.RunningTaskInfo rti = taskList.get(0);
							mainName = rti.topActivity.getShortClassName();
						    // The 1000 ms slack lets a wake-up that comes slightly early still
						    // refresh: with second 30, anything over 29000 ms passes.
						    if (context.getClass().toString().indexOf(mainName)>-1 && diff_time > AdView.second*1000-1000) {
						    	showADS();
						    	last_time = System.currentTimeMillis();
						    }
						}
						// The loop stops once the owning activity is finishing.
						if (context instanceof Activity && ((Activity) context).isFinishing()) {
							return;
						}
						this.sleep(AdView.second*1000);
					}
			   }catch(Exception e){
				   return;
			   }
			}
		};
		global_ad_thread.start();
	}
	
	
	// Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };
    private void updateResultsInUi() {
    	// The flag is set only on success, so a failure post leaves the current views unchanged.
    	if(update_display_ad){
    		adLinearLayout.removeAllViews();
			adLinearLayout.addView(adView);
			update_display_ad = false;
    	}
    }
	View adView;
	/**
	 *展示广告 (可被自动调用，无需手动调用此函数)
	 */
	public void showADS(){
		AppConnect.getInstance(context).getDisplayAd(this);
	}
	@Override
	public void getDisplayAdResponse(View view) {
	    ViewGroup.LayoutParams lay = view.getLayoutParams();
            // The ad keeps its aspect ratio: a 320x50 ad gives rate 6.4, and a 480-wide layout
            // then gets height 75.
            double rate = (double)lay.width/lay.height;
            adView = view;
            adView.setLayoutParams(new ViewGroup.LayoutParams(adLinearLayout.getWidth(),(int)(adLinearLayout.getWidth()/rate)));
            update_display_ad = true;
            mHandler.post(mUpdateResults);
	}
	@Override
	public void getDisplayAdResponseFailed(String error) {
		mHandler.post(mUpdateResults);
	}
	
}
