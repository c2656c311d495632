/*
 * Holds an API key, a session id and a token as plain strings with getters and setters. Each one
 * starts as an empty string rather than null.
 */
package com.obnolix.carpass.config;

public class OpenTokConfiguration {

	private String API_KEY="";
	private String SESSION_ID="";
	private String TOKEN=""; 


	public String getAPI_KEY() {
		return API_KEY;
	}
	public void setAPI_KEY(String aPI_KEY) {
		API_KEY = aPI_KEY;
	}
	public String getSESSION_ID() {
		return SESSION_ID;
	}
	public void setSESSION_ID(String sESSION_ID) {
		SESSION_ID = sESSION_ID;
	}
	public String getTOKEN() {
		return TOKEN;
	}
	public void setTOKEN(String tOKEN) {
		TOKEN = tOKEN;
	}


	
	
}
