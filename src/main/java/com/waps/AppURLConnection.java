/*
 * Fetches a URL with an HTTP GET and returns the response body as a string, or null if any step
 * fails. The isCmwap flag, set beforehand through the setter, picks the route: a direct
 * connection, or a fixed proxy with the request rewritten as a path against a fixed target host.
 * Both routes use a 15 s connect timeout and a 30 s read timeout, log the request and the whole
 * response, and turn every exception into an error log entry.
 */
package com.waps;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AppURLConnection {
	private static final String URL_CONNECTION = "AppURLConnection";
	/**
	 * When true, connectToURL takes the proxy branch; it defaults to false, so connections are
	 * direct unless a caller sets it.
	 */
	private boolean isCmwap = false;
	

	public boolean isCmwap() {
		return isCmwap;
	}

	public void setCmwap(boolean isCmwap) {
		this.isCmwap = isCmwap;
	}
	
	/**
	 * baseURL and requestURL are joined with no separator, so the caller supplies any slash or
	 * query delimiter; the result stays null on any exception because it is assigned only after
	 * the full body is read.
	 */
	public String connectToURL(String baseURL, String requestURL){
		String strResult = null; 
		if(!isCmwap()){
			try{
				String fullRequestURL = baseURL + requestURL;
				// Only spaces are escaped; any other character illegal in a URI makes the HttpGet
				// constructor throw, which ends in the catch and a null result.
				fullRequestURL =  fullRequestURL.replaceAll(" ", "%20");
				AppLog.i(URL_CONNECTION, "baseURL: " + baseURL);
				AppLog.i(URL_CONNECTION, "requestURL: " + fullRequestURL);
				HttpGet http = new HttpGet(fullRequestURL);
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 15000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    		// A new client is built on every call, so no connection is reused between calls.
	    		HttpClient client = new DefaultHttpClient(httpParameters);
	    		HttpResponse response = client.execute(http);
				HttpEntity entity = response.getEntity(); 
				// The body is returned whatever the status code, so an error page comes back as an
				// ordinary string.
				strResult = EntityUtils.toString(entity);
				AppLog.i(URL_CONNECTION, "--------------------");
				AppLog.i(URL_CONNECTION, "response status: " + response.getStatusLine().getStatusCode());
				AppLog.i(URL_CONNECTION, "response size: " + strResult.length());
				AppLog.i(URL_CONNECTION, "response: ");
				AppLog.i(URL_CONNECTION, "" + strResult);
				AppLog.i(URL_CONNECTION, "--------------------");
			} catch (Exception e){
				AppLog.e(URL_CONNECTION,"Exception: " + e.toString());
			}
		}else{
			try{
				// WAP gateway proxy
				HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
				
				// target host reached through the proxy
	            HttpHost target = new HttpHost("app.offers.example", 8000, "http");
				String fullRequestURL = baseURL + requestURL;
				fullRequestURL =  fullRequestURL.replaceAll(" ", "%20");
				fullRequestURL =  fullRequestURL.replaceFirst("http://app.offers.example:8000", "");
				AppLog.i(URL_CONNECTION, "baseURL: " + baseURL);
				AppLog.i(URL_CONNECTION, "requestURL: " + fullRequestURL);
				HttpGet http = new HttpGet(fullRequestURL);
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 15000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    		HttpClient client = new DefaultHttpClient(httpParameters);
	    		
	    		// DEFAULT_PROXY makes this client send every request through the proxy host.
	    		client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);  
	    		// The target host is passed separately because the request now holds only a
	    		// relative path.
	    		HttpResponse response = client.execute(target, http);
				HttpEntity entity = response.getEntity(); 
				strResult = EntityUtils.toString(entity);
				AppLog.i(URL_CONNECTION, "--------------------");
				AppLog.i(URL_CONNECTION, "response status: " + response.getStatusLine().getStatusCode());
				AppLog.i(URL_CONNECTION, "response size: " + strResult.length());
				AppLog.i(URL_CONNECTION, "response: ");
				AppLog.i(URL_CONNECTION, "" + strResult);
				AppLog.i(URL_CONNECTION, "--------------------");
			} catch (Exception e){
				AppLog.e(URL_CONNECTION,"Exception: " + e.toString());
			}
		}
		return strResult;
	}

}
