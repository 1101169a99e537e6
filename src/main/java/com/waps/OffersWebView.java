package com.waps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class OffersWebView extends Activity{
	private WebView webView = null;
	private String clickURL = null;
	private ProgressBar progressBar;
	private Dialog dialog = null;
	private String clientPackage = "";
	/**
	 * Default page URL, replaced by the "URL" extra when one is present.
	 */
	private String URL = "http://app.offers.example:8000/action/account/offerlist?";
	private String urlParams = "";
	private String userID = "";
	/**
	 * Read from the "isFinshClose" extra; only the exact value "true" shows the preparing toast
	 * and closes the activity once a download starts.
	 */
	private String isFinishClose="false";
	
	AppTracker appTracker;
	private TextView downloadTextView;
	/**
	 * Last URL seen by link handling or the download listener; the task takes its file name and
	 * expected length from here, not from its argument.
	 */
	private String path;
	DownloadFileTask downloadTask;
	private Notification notification;
	private NotificationManager manager;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	      

		// Extras must be read before the URL is built; with no extras the default URL is used with
		// empty params.
		Bundle intentBundle = this.getIntent().getExtras();
		initMetaData(intentBundle);
		
		if(URL.indexOf("?") > -1){
			clickURL = URL + urlParams;
		}else{
			clickURL = URL + "?a=1" + urlParams;
		}
		clickURL = clickURL.replaceAll(" ", "%20");

		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Layout and view ids are looked up by name in clientPackage's resources, so that package
		// must define offers_web_view, offersWebView, proTV and OfferProgressBar; a name that is
		// not found yields id 0, which cannot be inflated.
		setContentView(getResources().getIdentifier("offers_web_view", "layout", clientPackage));
		
		webView = this.findViewById(getResources().getIdentifier(
				"offersWebView", "id", clientPackage));
		webView.setWebViewClient(new AppWebViewClient());
		
		downloadTextView = findViewById(getResources().getIdentifier("proTV", "id", clientPackage));
		downloadTextView.setText("0 %");
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		progressBar = findViewById(getResources().getIdentifier("OfferProgressBar", "id", clientPackage)); 
		progressBar.setVisibility(View.VISIBLE);
		WebView.enablePlatformNotifications();
		if(isFinishClose!=null && "true".equals(isFinishClose)){
			Toast.makeText(OffersWebView.this, "准备下载,请稍候...", Toast.LENGTH_SHORT).show();
		}
		webView.loadUrl(clickURL); 
		
		webView.setDownloadListener(new DownloadListener() {  
			
			@Override  
			public void onDownloadStart(String url, String userAgent,  
					String contentDisposition, String mimetype,  
					long contentLength) {  
				Toast.makeText(OffersWebView.this, "正在下载,请稍候...", Toast.LENGTH_SHORT).show();
		        // Each download event starts a new task; path is set before execute because the
		        // task reads it.
		        downloadTask = new DownloadFileTask(OffersWebView.this);  
		        path = url;
		        downloadTask.execute(path);
				// The task keeps running after finish, since an AsyncTask is not stopped with its
				// activity.
				if(isFinishClose!=null)
				if("true".equals(isFinishClose)){
					OffersWebView.this.finish();
				}
			}  
		});

	}
	
	
	
	/**
	 * Posts or replaces the progress entry under notificationId, so repeated calls with one id
	 * update a single entry; pro is the percent text shown in its body.
	 */
	private void sendNotification(View view,String title,int notificationId,String pro) {    
	    notification = new Notification();    
	    notification.icon = android.R.drawable.stat_sys_download;   
	    notification.tickerText = "";    
	    notification.when = System.currentTimeMillis();    
	    notification.flags = Notification.FLAG_AUTO_CANCEL;    
	    
	    Intent intent = new Intent();    
	    PendingIntent pendingIntent = PendingIntent.getActivity(this, 100, intent, 0);    
	    notification.setLatestEventInfo(this, title, "正在下载，已完成  "+ pro +"", pendingIntent);    
	    
	    manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);    
	    manager.notify(notificationId, notification);
	}  
	
	/**
	 * Replaces the entry with the same id by a finished one whose tap opens
	 * /sdcard/download/<title> as a package archive, so title must be the saved file name.
	 */
	private void completeNotification(View view,String title,int notificationId,String context_text) {    
	    notification = new Notification();    
	    notification.icon = android.R.drawable.stat_sys_download_done;    
	    notification.tickerText = "";    
	    notification.when = System.currentTimeMillis();   
	    notification.defaults = Notification.DEFAULT_SOUND;
	    notification.flags = Notification.FLAG_AUTO_CANCEL;    
	    
	    Intent i = new  Intent();  
	    i.setAction(android.content.Intent.ACTION_VIEW);  
	    i.setDataAndType(Uri.fromFile(new File("/sdcard/download/"+title)),"application/vnd.android.package-archive");  
	    PendingIntent pendingIntent = PendingIntent.getActivity(this,100,i,0); 

	    notification.setLatestEventInfo(this, title, context_text,pendingIntent); 
	    
	    manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);    
	    manager.notify(notificationId, notification);    
	}
	
	/**
	 * Downloads one file on a worker thread; fileLength, downLength and num are shared between
	 * doInBackground and the UI-thread progress callback.
	 */
	public class DownloadFileTask extends AsyncTask<String,Integer,String> {
	   
	    /**
	     * Expected size from getFileLength, or -1 when the server sends no length.
	     */
	    long fileLength=0;  
	    long downLength=0;
	    /**
	     * Percent written, recomputed after each chunk and read by onProgressUpdate.
	     */
	    float num;
	    
	    public DownloadFileTask(Context context) {  
	    }  
	   
	    @Override
	    protected String doInBackground(String... url) {
	    	HttpResponse response=null;
	    	InputStream inStream=null;
	    	RandomAccessFile rfile=null;
	        try {  
	            HttpClient client = new DefaultHttpClient();  
	            // Name and length come from the shared path field while the body is fetched from
	            // url[0]; the download listener sets both to the same URL.
	            String filename = getFilename(path);  
	            String basePath = "/sdcard/download/"; 
	            fileLength=getFileLength(path);
	            // The current time cut to int serves as a per-download notification id, so
	            // downloads started at different times get separate entries.
	            int notificationId = (int) System.currentTimeMillis();
	            HttpGet get = new HttpGet(url[0]);
	            response = client.execute(get);
	            HttpEntity entity = response.getEntity();
	            inStream = entity.getContent();
	            
	            if(inStream != null)  
	            {
		            File downloadFile = new  File(basePath, filename);  
		            rfile=new RandomAccessFile(downloadFile,"rwd");
		            // Truncates any earlier file of the same name; "rwd" writes content
		            // synchronously to storage.
		            rfile.setLength(0);
		            byte[] buffer = new byte[50 * 1024]; 
		            int len=0;  
		            
		            while((len = inStream.read(buffer)) != -1){  
		            	
		            	// The check uses the percent from the previous chunk, so writing stops
		            	// only after more bytes than the reported length have arrived: with
		            	// fileLength 1000 and 1050 bytes written, num is 105 and the next read
		            	// posts the failure entry and breaks.
		            	if(Integer.parseInt(formatter.format(num))<=100){
			                rfile.write(buffer,0,len); 
			                downLength= downLength+len;
			                // E.g. 20480 of 102400 bytes gives 20.0, shown as "20 %"; a
			                // notification is posted after every chunk of up to 50 KB.
			                num = (float)downLength/fileLength*100;
			                publishProgress((int)(downLength/fileLength)*100);  
			                sendNotification(webView,filename,notificationId,formatter.format(num)+" %");
		            	}else{
		            		completeNotification(webView, filename, notificationId, "下载失败，请重新下载");
		            		break;
		            	}
		            }
		            // The install prompt appears only when the byte count equals the reported
		            // length exactly, so a length of -1 or a cut-off stream ends without it.
		            Thread.sleep(1000);
		            if(downLength==fileLength){
		            	
		            	completeNotification(webView, filename, notificationId, "下载完成,点击安装");
		            	String apkpath = basePath+filename;
		            	Intent i = new  Intent();  
		                i.setAction(android.content.Intent.ACTION_VIEW);  
		                i.setDataAndType(Uri.fromFile(new File(apkpath)),"application/vnd.android.package-archive");
		            	OffersWebView.this.startActivity(i);
		            	// Runs on the worker thread; each completed download registers one more
		            	// receiver.
		            	registerReceiver();
		            }
            }
	        } catch (Exception e) {  
	            e.printStackTrace();  
	        } finally {
	        	try{
		            if(inStream != null) {
		            	inStream.close();
		            }
		            if(rfile!=null){
		            	rfile.close();
		            }
		        }catch (Exception e){
		        }
	        }
	        return "";  
	    }
	    /**
	     * "#0" prints no decimals, e.g. 37.6 becomes "38".
	     */
	    NumberFormat formatter=new DecimalFormat("#0");
	    @Override  
	    protected void onProgressUpdate(Integer... progress){ 
	    	try {
	    		downloadTextView.setText(formatter.format(num)+" %");
	    		if(downLength==fileLength){
	    			Thread.sleep(500);
	    			downloadTextView.setText("下载已完成，点击这里安装");
	    		}
			} catch (Exception e) {
				e.printStackTrace();
			}  
	    }  
	   
	    @Override 
	    protected void onPostExecute(String result) {  
	        // Sets an empty title, since doInBackground always returns "".
	        OffersWebView.this.setTitle(result);  
	    }  
	} 
	
	/**
	 * Keeps everything after the last slash, so a query stays in the name: ".../app.apk?x=1" gives
	 * "app.apk?x=1", and a trailing slash gives "".
	 */
	private String getFilename(String path) {  
		   return path.substring(path.lastIndexOf("/")+1);  
	}
	
	    /**
	     * Opens a separate connection just to read Content-Length, which is -1 when absent; the
	     * int result caps sizes near 2 GB.
	     */
	    private int getFileLength(String path ) throws Exception{  
	        URL url = new URL(path);  
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
	        conn.setConnectTimeout(5000);  
	        conn.setRequestMethod("GET");  
	        int length = conn.getContentLength();  
	        conn.disconnect();
	        return length;
	    }  
	    
	/**
	 * appTracker holds only the latest receiver registered here.
	 */
	protected void registerReceiver() {
		appTracker = new AppTracker();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PACKAGE_ADDED");
		filter.addDataScheme("package");
		registerReceiver(appTracker, filter);
	}
	
	@Override
	protected void onResume() {
		// Also runs right after onCreate, so the page loads twice at start, and every return to
		// the activity reloads the list.
		if(clickURL != null && webView != null){
			webView.loadUrl(clickURL);
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		AppLog.w("=====onDestroy=====", "=====onDestroy======");
		// History and disk cache are cleared before destroy so the next open starts fresh.
		webView.clearHistory();
		webView.clearCache(true);
		webView.destroy();
		finish();
		super.onDestroy();
	}
	
    private class AppWebViewClient extends WebViewClient {  
        @Override  
        public void onReceivedError(WebView view, int errorCode,  
                String description, String failingUrl) { 
        	// Any load error replaces the page with a fixed black page carrying a white
        	// network-failure message.
        	view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        	view.loadDataWithBaseURL("","<html><body bgcolor=\"000000\" align=\"center\"><br/>" +
        			"<font color=\"ffffff\">网络链接失败，请检查网络。</font><br/></body></html>", "text/html", "utf-8", "");
        	super.onReceivedError(view, errorCode, description, failingUrl);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	progressBar.setVisibility(View.VISIBLE); 
        	super.onPageStarted(view, url, favicon);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	progressBar.setVisibility(View.GONE);
        	super.onPageFinished(view, url);
        }
        

        public boolean shouldOverrideUrlLoading(WebView view, String url) { 
        	// Set for every navigation, so a later download reads whichever URL was seen last.
        	path = url;
    		if(url.startsWith("load://")){
    			String package_str = "";
    			String newpath = "";
    			if(url.indexOf(";http://")>-1){
    				package_str = url.substring("load://".length(),url.indexOf(";"));
    				newpath = url.substring(url.indexOf(";") + 1);
    			} else {
    				package_str = url.substring("load://".length());
    			}
    			Log.i("pathpathpaht", newpath);
    			String open_package = "";
    			if(package_str != ""){
    				open_package = package_str;
    				PackageManager localPackageManager = getPackageManager();
    				Intent tmpIntent = null;
					try {
						tmpIntent = localPackageManager.getLaunchIntentForPackage(open_package);
					} catch (Exception e) {
						e.printStackTrace();
					}
    				if(tmpIntent == null)
    				{
    					if(url.indexOf("market")>-1){
    						try{
		    					// Without "id=" in the fallback, str[1] throws and the catch shows
		    					// the market-unavailable dialog, as it does when no activity
		    					// handles market links.
		    					String[] str = newpath.split("id=");
		    					String composedURL = "market://details?id="+str[1];
		    					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(composedURL));
		    					OffersWebView.this.startActivity(intent);
    						}catch(Exception e){
    							dialog = new AlertDialog.Builder(OffersWebView.this).setTitle(
	    		    					"").setMessage(
	    		    							"Android market is unavailable at this device. To view this link install market.").setPositiveButton("确定",
	    		    									new DialogInterface.OnClickListener() {
	    		    										public void onClick(DialogInterface dialog,int whichButton) {
	    		    											dialog.dismiss();
	    		    										}
		}).create();
								try {
									dialog.show();
								} catch (Exception exp) {
									exp.printStackTrace();
								}
    						}
    					}else{
    						view.loadUrl(newpath);
    					}
    					return true;
    				}
    				// Starts the installed app's launch activity and consumes the link.
    				OffersWebView.this.startActivity(tmpIntent);
    				return true;
    			} 
    		} 
            return false;
		}
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back steps through page history first, and only then falls to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack() == true) 
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Reads the launch extras; string concatenation turns a missing URL_PARAMS or USER_ID into the
	 * text "null".
	 */
	private void initMetaData(Bundle metaData) {
		if (metaData != null) {
			if(metaData.getString("URL") != null){
				URL = metaData.getString("URL");
			}	
			urlParams = metaData.getString("URL_PARAMS");
			clientPackage = metaData.getString("CLIENT_PACKAGE");
			userID = metaData.getString("USER_ID");
			isFinishClose = metaData.getString("isFinshClose");

			// Appended whenever extras exist, e.g. URL_PARAMS "&k=v" and USER_ID "42" give
			// "&k=v&publisher_user_id=42".
			urlParams = urlParams + "&publisher_user_id=" + userID;
		}
	}
}
