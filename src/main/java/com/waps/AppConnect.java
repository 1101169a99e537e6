/*
 * Reports the host app and its device to a remote service, then runs points, install-tracking,
 * offer-wall and display-ad requests for it. getInstance builds a process-wide singleton whose
 * constructor reads manifest meta-data and device facts in initMetaData, packs them into the
 * shared urlParams query string, and at once starts ConnectTask. Each later request runs in its
 * own AsyncTask that appends one extra parameter to urlParams, posts through the static
 * AppURLConnection, parses the XML reply with buildDocument and getNodeTrimValue, and reports
 * points through the static UpdatePointsNotifier. A newer version in the connect reply can raise
 * an update dialog, at most once per process after the user answers it.
 */
package com.waps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Main class used to communicate with the service from the mobile application.
 * Please ensure the "android.permission.INTERNET" is specified in the application's manifest file. Also ensure that the APP_ID and
 * CLIENT_PACKAGE "meta-data" elements are provided in the application's manifest file. Here is an example:
 * <meta-data android:name="APP_ID" android:value="YOUR_APP_ID" />
 * <meta-data android:name="CLIENT_PACKAGE" android:value="__PACKAGE__" />
 * __PACKAGE__ needs to be replaced with your App's package name. For example, if your application package name is "com.test.AppConnect"
 * this metadata value needs to be entered as <meta-data android:name="CLIENT_PACKAGE" android:value="com.test.AppConnect" />.
 */
public final class AppConnect {

    private ConnectTask connectTask = null;
    /**
     * Context from the first getInstance call; later used for preferences, dialogs and starting
     * activities, so it is held as long as the singleton lives.
     */
    private Context context = null;
    /**
     * Shared by every getInstance caller; only finalize sets it back to null.
     */
    private static AppConnect appConnectInstance = null;
    /**
     * One connection object shared by all tasks of the instance.
     */
    private static AppURLConnection appURLConnection = null;
    private static DisplayAd displayAd = null;
    // Device specific fields:
    private String deviceID = "";
    private String deviceName = "";
    private String deviceType = "";
    private String deviceOSVersion = "";
    private String deviceCountryCode = "";
    private String deviceLanguage = "";
    // Application specific fields:
    private String appID = "";
    private String appVersion = "";
    private String libraryVersion = "";
    private String channel = "";
    
    /**
     * Amount to spend as text; ConnectSpendPointsTask copies it when the task is constructed.
     */
    private String spendPoints = "";
    private String clientPackage = "";
    // All the parameters for the server
    private String urlParams = "";
    /**
     * Extra query fragment read from preferences, appended only to the connect request.
     */
    private String installURI = "";
    // Package name for package_added event
    private String installPackageName = "";
    // Package name for package_removed event
    private String uninstallPackageName = "";
    private String deviceScreenDensity = "";
    private int deviceScreenWidth = 0;
    private int deviceScreenHeight = 0;
    /**
     * Written by handleConnectResponse on a worker thread and read by ConnectTask.onPostExecute on
     * the UI thread.
     */
    private String server_version = "";
    /**
     * Static, so once the user presses either dialog button no further update prompt appears for
     * the rest of the process, even if a new instance is created.
     */
    private static boolean isUpdate = true;
    
    /**
     * Query-string keys; values are appended as they are, except the device name and user string,
     * which are URL-encoded.
     */
    final String DEVICE_ID_NAME = "udid";
    final String DEVICE_NAME = "device_name";
    final String DEVICE_TYPE_NAME = "device_type";
    final String DEVICE_OS_VERSION_NAME = "os_version";
    final String DEVICE_COUNTRY_CODE = "country_code";
    final String DEVICE_LANGUAGE = "language";
    final String APP_ID_NAME = "app_id";
    final String APP_VERSION_NAME = "app_version";
    final String CONNECT_LIBRARY_VERSION_NAME = "sdk_version";
    final String APP_ACT = "act";
    final String USER_STR = "userid";
    final String APP_CHANNEL = "channel";
    final String SPEND_POINTS = "points";
    final String INSTALL_PACKAGE = "install";
    final String UNINSTALL_PACKAGE = "uninstall";
    /**
     * Each path below ends in "?", so SERVICE_URL + path + urlParams forms a complete URL, as
     * UpdateDialog builds it.
     */
    static final String SERVICE_URL = "http://api.example:8000/action/";
    static final String BASE_REDIRECT_DOMAIN = "api.example";
    static final String CONNECT_URL_PATH = "connect/active?";
    static final String USERDATA_URL_PATH = "account/getinfo?";
    static final String SPEND_POINTS_URL_PATH = "account/spend?";
    static final String APP_UPDATE_URL_PATH = "app/update?";
    static final String APP_INSTALL_URL_PATH = "receiver/install?";
    static final String APP_UNINSTALL_URL_PATH = "receiver/uninstall?";
    public final static String LIBRARY_VERSION_NUMBER = "1.3";
    static final String DEVICE_PLATFORM_TYPE = "android";
    final static String CONNECT = "AppConnect";
    final static String EMULATOR_DEVICE_ID = "emulatorDeviceId";
    final static String PRIMARY_COLOR = "PrimaryColor";
    /**
     * Preferences file holding the emulator device ID, the primary color and the referral string.
     */
    final static String PREFERENCE = "appPrefrences";
    final static String REFERRAL_URL = "InstallReferral";
    final static String EXTRA_URL = "URL";
    final static String EXTRA_URL_PARAMS = "URL_PARAMS";
    final static String EXTRA_CLIENT_PACKAGE = "CLIENT_PACKAGE";
    final static String EXTRA_USER_ID = "USER_ID";
    final static String EXTRA_ISCLOSE = "isFinshClose";
    final String DEVICE_SCREEN_DENSITY = "density";
    final String DEVICE_SCREEN_WIDTH = "device_width";
    final String DEVICE_SCREEN_HEIGHT = "device_height";

    /**
     * Static and single: every getPoints or spendPoints call replaces it, so a reply arriving late
     * reaches whichever notifier was set last.
     */
    private static UpdatePointsNotifier updatePointsNotifier;
    private ConnectGetPointsTask connectGetPointsTask = null;
    private ConnectSpendPointsTask connectSpendPointsTask = null;
    private ConnectPackageAddedTask connectPackageAddedTask = null;
    private ConnectPackageRemovedTask connectPackageRemovedTask = null;

    /**
     * Loaded from preferences in initMetaData; 0 when never stored.
     */
    private int primaryColor;

	/**
	 * This class is a singleton. To get an instance of the class, call one of the "getInstance" methods.
	 * Creating the instance reports the current device and application (from the manifest meta-data) to the server.
	 * Params the current activity context of running application.
	 * Returns the instance of AppConnect.
	 */
	public static AppConnect getInstance(Context context) {
        // Only this overload checks the network; if the active network's extra info is exactly
        // "cmwap", the connection is flagged with setCmwap.
        if (appURLConnection == null) {
		    appURLConnection = new AppURLConnection();
		    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(
               Context.CONNECTIVITY_SERVICE);
           NetworkInfo networkInfo = cm.getActiveNetworkInfo();
           if (networkInfo != null) {
        	   if (networkInfo.getExtraInfo() != null) {
        		   if (networkInfo.getExtraInfo().equals("cmwap")) {
        			   appURLConnection.setCmwap(true);
        		   }
        	   }
           }
        }
        // The connection is created first because the constructor starts ConnectTask, which uses
        // it. When an instance already exists, this call's context is ignored.
        if (appConnectInstance == null) {
			appConnectInstance = new AppConnect(context);
		}
		// The ad helper is also built once, with the context of the first call.
		if (displayAd == null) {
			displayAd = new DisplayAd(context);
		}
		return appConnectInstance;
	}
	
	/**
	 * This class is a singleton. To get an instance of the class, call one of the "getInstance" methods.
	 * Creating the instance reports the current device and application (from the manifest meta-data) to the server.
	 * Params the current activity context of running application.
	 * Params userStr the current user string identification which will be associated with the user's current device.
	 * Returns the instance of AppConnect.
	 */
	public static AppConnect getInstance(Context context, String userStr) {
        if (appURLConnection == null) {
		    appURLConnection = new AppURLConnection();
        }
        // The user string is used only if this call creates the instance; if the other overload
        // ran first, it is dropped.
        if (appConnectInstance == null) {
			appConnectInstance = new AppConnect(context, userStr);
		}
		if (displayAd == null) {
			displayAd = new DisplayAd(context);
		}
		return appConnectInstance;
	}
	
    /**
     * Constructs the class and automatically calls the connectTask to post user action to server
     */
	private AppConnect(Context context) {
		this.context = context;
    	// Must run before the parameters are built, since every device and app field stays ""
    	// until it is loaded.
    	initMetaData();
    	// Builds a string like
    	// "udid=abc&device_name=Nexus%20One&device_type=android&...&act=com.test.MainActivity";
    	// every mandatory pair but the last ends with "&".
    	urlParams += DEVICE_ID_NAME + "=" + deviceID + "&";
    	urlParams += DEVICE_NAME + "=" + URLEncoder.encode(deviceName) + "&";
    	urlParams += DEVICE_TYPE_NAME + "=" + deviceType + "&";
    	urlParams += DEVICE_OS_VERSION_NAME + "=" + deviceOSVersion + "&";
    	urlParams += DEVICE_COUNTRY_CODE + "=" + deviceCountryCode + "&";
    	urlParams += DEVICE_LANGUAGE + "=" + deviceLanguage + "&";
    	urlParams += APP_ID_NAME + "=" + appID + "&";
    	urlParams += APP_VERSION_NAME + "=" + appVersion + "&";
    	urlParams += CONNECT_LIBRARY_VERSION_NAME + "=" + libraryVersion + "&";
    	// act is the package plus the simple class name of the context, e.g. "com.test" + "." +
    	// "MainActivity"; being last, each optional pair after it starts with "&".
    	urlParams += APP_ACT + "=" + context.getPackageName() + "." + context.getClass().getSimpleName();
    	if (channel!= null && !"".equals(channel)) {
    		urlParams += "&";
    		urlParams += APP_CHANNEL + "=" + channel;
    	}
    	// Dimensions are sent only when both were read; they stay 0 if the metrics lookup in
    	// initMetaData failed.
    	if (deviceScreenWidth>0 && deviceScreenHeight>0) {
    		urlParams += "&";
    		urlParams += DEVICE_SCREEN_WIDTH + "=" + deviceScreenWidth+"&";
    		urlParams += DEVICE_SCREEN_HEIGHT + "=" + deviceScreenHeight;
    	}
    	AppLog.i(CONNECT, "URL parameters: " + urlParams);
    	// Each newly created instance posts exactly one connect request, in the background.
    	connectTask = new ConnectTask();
    	connectTask.execute();
    }
	
    /**
     * Constructs the class and automatically calls the connectTask to post user action to server
     */
	private AppConnect(Context context, String userStr) {
		this.context = context;
    	initMetaData();
    	urlParams += DEVICE_ID_NAME + "=" + deviceID + "&";
        urlParams += DEVICE_NAME + "=" + URLEncoder.encode(deviceName) + "&";
        urlParams += DEVICE_TYPE_NAME + "=" + deviceType + "&";
        urlParams += DEVICE_OS_VERSION_NAME + "=" + deviceOSVersion + "&";
        urlParams += DEVICE_COUNTRY_CODE + "=" + deviceCountryCode + "&";
        urlParams += DEVICE_LANGUAGE + "=" + deviceLanguage + "&";
        urlParams += APP_ID_NAME + "=" + appID + "&";
        urlParams += APP_VERSION_NAME + "=" + appVersion + "&";
        urlParams += CONNECT_LIBRARY_VERSION_NAME + "=" + libraryVersion + "&";
        // The user ID is encoded and placed just before act, so the remaining format matches the
        // other constructor.
        urlParams += USER_STR + "=" + URLEncoder.encode(userStr) + "&";
        urlParams += APP_ACT + "=" + context.getPackageName() + "." + context.getClass().getSimpleName();
    	if (channel!= null && !"".equals(channel)) {
    		urlParams += "&";
    		urlParams += APP_CHANNEL + "=" + channel;
    	}
        // This form appends density instead of the screen size, and only when the density string
        // is non-empty.
        if (deviceScreenDensity.length() > 0) {
          urlParams += "&";
          urlParams += DEVICE_SCREEN_DENSITY + "=" + deviceScreenDensity;
        }
        AppLog.i(CONNECT, "URL parameters: " + urlParams);

        connectTask = new ConnectTask();
        connectTask.execute();
    }
	/**
	 * Fills the device and app fields from manifest meta-data, the package manager, the locale,
	 * telephony, display metrics and preferences. An early return on a missing APP_ID or
	 * CLIENT_PACKAGE leaves every later field at "", so the connect request still goes out, with
	 * empty values.
	 */
	private void initMetaData() {
		PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);            
            if (ai != null && ai.metaData != null) {
            	// WAPS_ID wins over APP_ID when both are present and non-empty.
            	String temp = ai.metaData.getString("WAPS_ID");
            	if(temp == null || "".equals(temp)){
            		temp = ai.metaData.getString("APP_ID");
            	}
            	if (temp == null || temp.equals("")) {
        			AppLog.e(CONNECT, "APP_ID can't be empty.");
        			return;
        		}
            	// Trimmed, so spaces around the manifest value are not sent.
            	appID = temp.trim();
                temp = ai.metaData.getString("CLIENT_PACKAGE");
        		if (temp == null || temp.equals("")) {
        			AppLog.e(CONNECT, "CLIENT_PACKAGE is missing.");
        			return;
        		}
        		clientPackage = temp;
        		// Read with get() rather than getString because a numeric manifest value is stored
        		// as a number; toString turns either form into text.
        		Object channelObj = ai.metaData.get("WAPS_PID");
        		if (channelObj != null) {
	        		temp = channelObj.toString();
					if (temp!= null && !temp.equals("")) {
	        			channel = temp;
	        		}
        		}
            	PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            	appVersion = packageInfo.versionName;
            	deviceType = DEVICE_PLATFORM_TYPE;
            	deviceName = Build.MODEL;
            	deviceOSVersion = Build.VERSION.RELEASE;
            	deviceCountryCode = Locale.getDefault().getCountry();
            	deviceLanguage = Locale.getDefault().getLanguage();
            	libraryVersion = LIBRARY_VERSION_NUMBER;
            	SharedPreferences settings = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
            	// A non-empty DEVICE_ID in the manifest overrides the telephony ID.
            	temp = ai.metaData.getString("DEVICE_ID");
				if (temp == null || temp.equals("")) {
					TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            		if (manager != null) {
            			deviceID = manager.getDeviceId();
            			if (deviceID == null || deviceID.length() == 0) {
            				AppLog.e(CONNECT, "Device id is null or empty.");
            				// Substituting "0" sends an empty ID down the emulator branch below.
            				deviceID = "0";
            			}
	            		try {
	            			/*
	            			 * 设备号为空或为0时, 认作为模拟设备处理
	            			 */
	            			deviceID = deviceID.toLowerCase();
							// Only IDs that parse as the int zero take the emulator path:
							// "000000000000000" parses to 0, while a 15-digit number such as
							// "356938035643809" exceeds the int range, so parseInt throws and the
							// ID is kept as is; IDs with letters also throw and are kept.
							int devTag = Integer.parseInt(deviceID);
	            			if(devTag == 0){
	            					StringBuffer buff = new StringBuffer();
	    	            			buff.append("EMULATOR");
	    	            			// A stored emulator ID is reused, so the same device reports
	    	            			// the same ID on every start.
	    	            			String deviceId = settings.getString(EMULATOR_DEVICE_ID, null);
		                        	if (deviceId != null && !deviceId.equals("")) {
		                        		deviceID = deviceId;
		                        	} else {
		                        		String constantChars = "1234567890abcdefghijklmnopqrstuvw";
		                        		// Each of the 32 characters comes from a random value 0–99
		                        		// taken mod 30, an index 0–29 into the table; with the
		                        		// prefix the ID is 40 characters and starts with
		                        		// "emulator" once lowercased.
		                        		for (int i=0;i<32;i++) {
		                        			int randomChar = (int)(Math.random()*100);
		                        			int ch = randomChar % 30;
		                        			buff.append(constantChars.charAt(ch));
		                        		}
		                        		deviceID = buff.toString().toLowerCase();
		                        		SharedPreferences.Editor editor = settings.edit();
		                        		editor.putString(EMULATOR_DEVICE_ID, deviceID);
		                        		// commit writes synchronously, so the ID is stored before
		                        		// the connect request uses it.
		                        		editor.commit();
		                        	}
	            			}
						} catch (NumberFormatException e) {
							
						}
	            	}  else {
	            		deviceID = null;
	            	}
				} else {
					deviceID = temp;
					AppLog.i(CONNECT, "Using manifest device id = " + deviceID);
				}
				
				// Any failure here is ignored and leaves width and height at 0.
				try {
				    DisplayMetrics dm = new DisplayMetrics();
				    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					windowManager.getDefaultDisplay().getMetrics(dm);
					context.getResources().getConfiguration();
					deviceScreenWidth = dm.widthPixels;
					deviceScreenHeight = dm.heightPixels;
				} catch (Exception e) {
			 	}
            	AppLog.i(CONNECT, "primaryColor: [" + primaryColor + "]");
            	AppLog.i(CONNECT, "PRIMARY_COLOR: [" + PRIMARY_COLOR + "]");
            	primaryColor = settings.getInt(PRIMARY_COLOR, 0);
            	// A non-empty stored referral string becomes installURI, which ConnectTask appends
            	// to the connect request.
            	String tempReferralURL = settings.getString(REFERRAL_URL, null);
		 		if (tempReferralURL != null && !tempReferralURL.equals("")) {
		 			installURI = tempReferralURL;
		 		}
            	AppLog.i(CONNECT, "Metadata successfully loaded");
            	AppLog.i(CONNECT, "APP_ID = [" + appID + "]");
            	AppLog.i(CONNECT, "CLIENT_PACKAGE = [" + clientPackage + "]");
            	AppLog.i(CONNECT, "deviceID: [" +  deviceID + "]");
            	AppLog.i(CONNECT, "deviceName: [" +  deviceName + "]");
            	AppLog.i(CONNECT, "deviceType: [" +  deviceType + "]");
            	AppLog.i(CONNECT, "libraryVersion: [" +  libraryVersion + "]");
            	AppLog.i(CONNECT, "deviceOSVersion: [" +  deviceOSVersion + "]");
            	AppLog.i(CONNECT, "COUNTRY_CODE: [" + deviceCountryCode + "]");
            	AppLog.i(CONNECT, "LANGUAGE_CODE: [" + deviceLanguage + "]");
            	AppLog.i(CONNECT, "installURI: [" + installURI + "]");
            	AppLog.i(CONNECT, "primaryColor: [" + primaryColor + "]");
            	AppLog.i(CONNECT, "primaryColor: [" + Integer.toHexString(primaryColor) + "]");
            } else {
            	AppLog.e(CONNECT, "Add APP_ID to AndroidManifest.xml file.");
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.e(CONNECT, "Add APP_ID to AndroidManifest.xml file.");
        }
	}
	
    /**
     * AsyncTask that posts the connect request to the server and offers an update when a newer version exists
     */
    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Works on a copy of urlParams, so the referral fragment is added to this request only.
		 * Returns false when the connection yields null or the reply is not a successful XML
		 * response.
		 */
		protected Boolean doInBackground(Void... p) {
			boolean returnValue = false;
			String connectURLParams = urlParams;
			if (!installURI.equals("")) {
				connectURLParams += "&" + installURI;
			}
			String result = appURLConnection.connectToURL(SERVICE_URL+CONNECT_URL_PATH, connectURLParams);
			if (result != null) {
				returnValue = handleConnectResponse(result);
			}
			return returnValue;
		}
		
		/**
		 * Runs on the UI thread, which showing the dialog requires. E.g. server "1.10" and app
		 * "1.9" compare positive and raise the dialog; a null versionName or an equal version
		 * shows nothing.
		 */
		protected void onPostExecute(Boolean result) {
			if (isUpdate && server_version!=null && !"".equals(server_version)&& appVersion!=null && compareVersions(server_version, appVersion)>0){
				// The update URL carries the full device query string after the "?" of the update
				// path.
				UpdateDialog(SERVICE_URL+APP_UPDATE_URL_PATH+urlParams);
			}
		}
	}
	
    /**
     * AsyncTask that reports an installed package to the server
     */
    private class ConnectPackageAddedTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Appends install=<package name> to the shared parameters; the reply is handled like a
		 * connect reply, so a Version tag in it also updates server_version, though no dialog
		 * follows here.
		 */
		protected Boolean doInBackground(Void... p) {
			boolean returnValue = false;
			String url = SERVICE_URL+APP_INSTALL_URL_PATH;
			String url_params = urlParams;
			url_params += "&" + INSTALL_PACKAGE + "=" + installPackageName;
			String result = appURLConnection.connectToURL(url, url_params);
			if (result != null) {
				returnValue = handleConnectResponse(result);
			}
			return returnValue;
		}
	}
	
    /**
     * AsyncTask that reports a removed package to the server
     */
    private class ConnectPackageRemovedTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Same as the install report, with uninstall=<package name>; the package name is read from
		 * the field when the task runs.
		 */
		protected Boolean doInBackground(Void... p) {
			boolean returnValue = false;
			String url = SERVICE_URL+APP_UNINSTALL_URL_PATH;
			String url_params = urlParams;
			url_params += "&" + UNINSTALL_PACKAGE + "=" + uninstallPackageName;
			String result = appURLConnection.connectToURL(url, url_params);
			if (result != null) {
				returnValue = handleConnectResponse(result);
			}
			return returnValue;
		}
	}
	
    /**
     * AsyncTask that fetches the user's points from the server
     */
    private class ConnectGetPointsTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Runs on a worker thread, so both the success callback from handleGetPointsResponse and
		 * the failure callback below reach the notifier off the UI thread.
		 */
		protected Boolean doInBackground(Void... p) {
			boolean returnValue = false;
			String result = appURLConnection.connectToURL(SERVICE_URL+USERDATA_URL_PATH, urlParams);
			if (result != null) {
				returnValue = handleGetPointsResponse(result);
			}
			if (!returnValue) {
				// A fixed failure message covers no reply, unparsable XML, a non-true Success and
				// missing Points or CurrencyName tags.
				updatePointsNotifier.getUpdatePointsFailed("无法更新积分");
			}
			return returnValue;
		}
	}
	
	/**
     * AsyncTask that spends points by updating the server
     */
    private class ConnectSpendPointsTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The initializer runs when spendPointsHelper constructs the task, freezing the amount so
		 * a later spendPoints call cannot change it.
		 */
		private final String points = spendPoints;
		protected Boolean doInBackground(Void... p) {
			boolean returnValue = false;
			String url = SERVICE_URL+SPEND_POINTS_URL_PATH;
			String url_params = urlParams;
			url_params += "&" + SPEND_POINTS + "=" + points;
			String result = appURLConnection.connectToURL(url, url_params);
			if (result != null) {
				returnValue = handleSpendPointsResponse(result);
			}
			// Not reached for a server refusal, since handleSpendPointsResponse returns true after
			// reporting that message itself.
			if (!returnValue) {
				updatePointsNotifier.getUpdatePointsFailed("消费积分失败.");
			}
			return returnValue;
		}
	}
	
    /**
     * This private method is used to handle the server response from the AsyncTask during a connect to the server.
     */
	private boolean handleConnectResponse(String response) {
    	// Success requires a Success tag whose trimmed text is exactly "true"; a Version tag is
    	// stored only then, and otherwise the previous server_version stays.
    	boolean returnValue = false;
    	Document document = buildDocument(response);
    	if (document != null) {
    		String success = getNodeTrimValue(document.getElementsByTagName("Success"));
    		String version = getNodeTrimValue(document.getElementsByTagName("Version"));
			if (success != null && success.equals("true")) {
				returnValue = true;
				if (version != null && !"".equals(version)) {
					server_version = version;
				}
        		AppLog.i(CONNECT, "Successfully connected to service site.");
        		AppLog.i(CONNECT, "Version="+version+"  "+"appVersion="+appVersion);
			}
    	}
    	return returnValue;
	}
	/**
	 * Compares dotted versions part by part, as numbers where both parts are: 1.10 is newer than 1.9.
	 */
	private static int compareVersions(String a, String b) {
		// Splits on literal dots. Missing parts count as "0", so "1.2" equals "1.2.0". Parts of
		// 1–18 digits fit a long and compare as numbers; any other pair compares as strings, so
		// "2a" ranks above "10". Only the sign of the result is meaningful.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0";
			String q = i < y.length ? y[i] : "0";
			int c = p.matches("\\d{1,18}") && q.matches("\\d{1,18}") ? Long.valueOf(p).compareTo(Long.valueOf(q)) : p.compareTo(q);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
	/**
	 * Offers the update; both buttons clear isUpdate, while closing the dialog without a button
	 * leaves it set, so the next connect can prompt again.
	 */
	private void UpdateDialog(final String url) {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle("新版提示"); 
		ad.setMessage("有新版本("+server_version+"),是否下载?"); 
		ad.setPositiveButton("下载", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int i) { 
				// Opens the update URL in OffersWebView with the close flag set to "true".
				Intent offersIntent = new Intent(context, OffersWebView.class);
				offersIntent.putExtra(EXTRA_URL, url);
				offersIntent.putExtra(EXTRA_ISCLOSE, "true");
				offersIntent.putExtra(EXTRA_CLIENT_PACKAGE, clientPackage);
				context.startActivity(offersIntent);
				isUpdate = false;
			} 
		});
		ad.setNegativeButton("下次再说", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int i) { 
				isUpdate = false;
			} 
		});
		ad.show(); // 显示对话框
	}
	
    /**
     * This private method is used to handle the server response from the AsyncTask during a getData request to the server
     */
    private boolean handleGetPointsResponse(String response) {
    	// On success the Points text is parsed as an int and passed with the currency name to the
    	// notifier; returns false on any missing piece so the task reports failure.
    	boolean returnValue = false;
    	Document document = buildDocument(response);
    	if (document != null) {
    		String success = getNodeTrimValue(document.getElementsByTagName("Success"));
			if (success != null && success.equals("true")) {
				String userPoints = getNodeTrimValue(document.getElementsByTagName("Points"));
				String currencyName = getNodeTrimValue(document.getElementsByTagName("CurrencyName"));
	    		if (userPoints != null && currencyName != null) {
	    			returnValue = true;
					updatePointsNotifier.getUpdatePoints(currencyName, Integer.parseInt(userPoints));
	    		} else {
	    			AppLog.e(CONNECT,"Invalid XML: Missing tags.");
	    		}    			
			} else {
				AppLog.e(CONNECT, "Invalid XML: Missing <Success> tag.");
			}
    	}
    	return returnValue;
	}
	
    /**
     * This private method is used to handle the server response from the AsyncTask during a spendPoints request to the server
     */
    private boolean handleSpendPointsResponse(String response) {
    	boolean returnValue = false;
    	String message = "";
    	Document document = buildDocument(response);
    	if (document != null) {
    		String success = getNodeTrimValue(document.getElementsByTagName("Success"));
			if (success != null && success.equals("true")) {
				String userPoints = getNodeTrimValue(document.getElementsByTagName("Points"));
				String currencyName = getNodeTrimValue(document.getElementsByTagName("CurrencyName"));
	    		if (userPoints != null && currencyName != null) {
	    			returnValue = true;
	    			updatePointsNotifier.getUpdatePoints(currencyName, Integer.parseInt(userPoints));
	    		} else {
	    			AppLog.e(CONNECT,"Invalid XML: Missing tags.");
	    		}    			
			} else if(success != null && success.endsWith("false")) {
				returnValue = true;
    			message = getNodeTrimValue(document.getElementsByTagName("Message"));
    			AppLog.i(CONNECT,message);
    			updatePointsNotifier.getUpdatePointsFailed(message);
			} else {
				AppLog.e(CONNECT, "Invalid XML: Missing <Success> tag.");
			}
    	}
    	return returnValue;
	}

    /**
     * This private method is used to build the XML document to be returned in server requests.
     */
    private Document buildDocument(String xml) {
    	// Returns null on any exception, including a null or malformed reply; callers treat null
    	// as failure. Entity references are not expanded, and the text is parsed from its UTF-8
    	// bytes.
    	Document document = null;
    	try {
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		factory.setExpandEntityReferences(false);
    		InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
    		DocumentBuilder documentBuilder = factory.newDocumentBuilder();
    		document = documentBuilder.parse(is);
    	} catch (Exception e) {
    		AppLog.e(CONNECT, "buildDocument exception: " + e.toString());
    	}
    	return document;
    }
	
    /**
     * This private method is used to handle the trim any white space between the node values being returned.
     */
	private String getNodeTrimValue(NodeList nodeList) {
		// Reads only the first matching element and joins its children's values, e.g. "<Success>
		// true </Success>" gives "true". A missing or empty element gives null; whitespace-only
		// text trims to "".
		Element element = (Element)nodeList.item(0);
		String nodeValue = "";
		if (element != null) {
    		NodeList item = element.getChildNodes();
    		int count = item.getLength();
    		for (int i=0;i<count;++i) {
    			Node node = item.item(i);
    			if (node != null) {
    				nodeValue += node.getNodeValue();
    			}
    		}
    		if (nodeValue != null && !nodeValue.equals("")) {
    			return nodeValue.trim();
    		} else {
    			return null;
    		}
		} else {
			return null;
		}
	}
    
    /**
     * Clears the singleton instance when this object is finalized
     */
	public void finalize() {
		// Clears only the instance; the static connection, ad helper and notifier stay, so a later
		// getInstance builds a new instance with them and posts a fresh connect.
		appConnectInstance = null;
	}
	
    /**
     * This private method is used to find out how many points a customer has (helper to the asynctask)
     */
	private void getPointsHelper() {
		// A new task is made on every call because an AsyncTask can be executed only once.
		connectGetPointsTask = new ConnectGetPointsTask();
		connectGetPointsTask.execute();
	}
	
    /**
     * This private method is spending points to reduce the customer's point amount
     */
	private void spendPointsHelper() {
		connectSpendPointsTask = new ConnectSpendPointsTask();
		connectSpendPointsTask.execute();
	}
	
    /**
     * This private method reports an installed package to the server
     */
	private void package_addedHelper() {
		connectPackageAddedTask = new ConnectPackageAddedTask();
		connectPackageAddedTask.execute();
	}
	
    /**
     * This private method reports a removed package to the server
     */
	private void package_removedHelper() {
		connectPackageRemovedTask = new ConnectPackageRemovedTask();
		connectPackageRemovedTask.execute();
	}
	
	/**
	 * Starts the activity that displays the list of offers for the application, using the deviceID of the current device.
	 */
	public void showOffers(Context context) {
		// Uses this device's ID as the user ID.
		showOffers(context, deviceID);
	}
	
	public void showOffers(Context context, String userID) {
		// Hands the offer page the user ID, the full device query string and the client package.
		Intent offersIntent = new Intent(context, OffersWebView.class);
		offersIntent.putExtra(EXTRA_USER_ID, userID);
		offersIntent.putExtra(EXTRA_URL_PARAMS, urlParams);
		offersIntent.putExtra(EXTRA_CLIENT_PACKAGE, clientPackage);
		context.startActivity(offersIntent);
	}

	/**
	 * This method is used to using the getPoints functionality on the server with the device's ID.
	 * After the data is retrieved from the server, the notifier receives the result.
	 */
	public void getPoints(UpdatePointsNotifier notifier) {
		// Does nothing when no instance exists; the notifier is then never called.
		if (appConnectInstance != null) {
			updatePointsNotifier = notifier;
			appConnectInstance.getPointsHelper();
		}
	}
	
	public void package_added(String pkg) {
		// Stored in a field that the background task reads when it runs.
		installPackageName = pkg;
		if (appConnectInstance != null) {
			appConnectInstance.package_addedHelper();
		}
	}
	
	public void package_removed(String pkg) {
		uninstallPackageName = pkg;
		if (appConnectInstance != null) {
			appConnectInstance.package_removedHelper();
		}
	}
	
	/**
	 * This method is used to using the spend Points functionality on the server with the device's ID.
	 * After the data is retrieved from the server, the notifier receives the result.
	 */
	public void spendPoints(int points, UpdatePointsNotifier notifier) {
		// Negative amounts are rejected with only a log entry and no notifier call; zero is
		// accepted.
		if(points < 0){
			 AppLog.e(CONNECT, "spendPoints error: 金额必须为正数");
			 return;
		}
		spendPoints = ""+points;
		if (appConnectInstance != null) {
			updatePointsNotifier = notifier;
			appConnectInstance.spendPointsHelper();
		}
	}
	
	/**
	 * Requests display ad data from the server; the result is passed to the notifier.
	 */
	public void getDisplayAd(DisplayAdNotifier notifier) {
	    // Passes the base service URL and the shared parameters; displayAd is created in
	    // getInstance, so an instance must come from there first.
	    String displayAdURLParams = urlParams;
		displayAd.getDisplayAdDataFromServer(SERVICE_URL, displayAdURLParams, notifier);
	}
}
