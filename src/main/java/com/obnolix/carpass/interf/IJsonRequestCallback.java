/*
 * Receives the parsed JSON result of an asynchronous request once it completes.
 */
package com.obnolix.carpass.interf;

import org.json.JSONObject;

public interface IJsonRequestCallback {
	public void onJsonRequestFinished(JSONObject json);
}
