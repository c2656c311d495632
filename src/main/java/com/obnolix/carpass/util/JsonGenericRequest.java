/*
 * Performs an HTTP GET on a background thread and reads the whole body with the configured
 * charset. It hands the parsed JSONObject to the callback on the UI thread. The URL is the first
 * argument to execute(), and the callback has to be set before that. A network error, an HTTP
 * error status or a body that is not a JSON object delivers null.
 */
package com.obnolix.carpass.util;

import android.os.AsyncTask;

import com.obnolix.carpass.interf.IJsonRequestCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * This TASK calls a URL and returns result as JSON
 * 
 */
public class JsonGenericRequest extends AsyncTask<String, Void, JSONObject> {

	private IJsonRequestCallback callback;
	/**
	 * Charset name used to decode the response; ISO-8859-1 is used when none is set.
	 */
	private String codifica;
	
	public String getCodifica() {
		return codifica;
	}
	
	public void setCodifica(String codifica) {
		this.codifica = codifica;
	}
	
	public IJsonRequestCallback getCallback() {
		return callback;
	}

	public void setCallback(IJsonRequestCallback callback) {
		this.callback = callback;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			String result = "";
			
			if(codifica == null)
				codifica = "ISO-8859-1";
			
			URL url = new URL(params[0]);
			
			System.out.println("DEBUG - JsonGenericRequest url: " + params[0]);
			conn = (HttpURLConnection) url.openConnection();
			// Timeouts are in milliseconds: 15 s to connect and 10 s for each read.
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("GET");
			InputStream is = conn.getInputStream();
			 
	        // reads the whole response line by line
	        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, codifica));
	        String line;

	        // Lines are joined without their line breaks, which JSON parsing tolerates between
	        // tokens.
	        while ((line = bufferedReader.readLine()) != null) {
	            result += line;
	        }
	        bufferedReader.close();
	        is.close();
	 
	        conn.disconnect();
	        
	        System.out.println("DEBUG - JsonGenericRequest response: " + result);
	        
	        return new JSONObject(result);
		} catch (Exception e) {
			System.out.println("DEBUG - JsonGenericRequest - Errore durante la chiamata...");
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, so the connection is also released after a failure.
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// Runs on the UI thread and receives either the parsed object or null.
		callback.onJsonRequestFinished(result);
	}
}
