package com.obnolix.carpass.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.format.DateUtils;

import com.obnolix.carpass.GlobalApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Class with general utility methods.
 * 
 */
public class GeneralUtil {
	
	/**
	 * This function decides if is used a tablet device.
	 * 
	 * @param pActive field with the context.
	 * @return boolean with the result.
	 */
	public boolean isTablet(Context pActive) {
	    boolean xlarge = ((pActive.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    boolean large = ((pActive.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	}
	
	/**
	 * This function returns a boolean to indicate if the parameter "pTimestamp" is newer than 'days'.
	 * 
	 * @param pTimestamp field with a time value from device.
	 * @param days field number of days.
	 * @return boolean value
	 */
	public boolean isNewerThanDays(long pTimestamp, int days) {
		// Integer division floors the difference to whole days, so 1.9 days counts as 1. A future
		// timestamp gives a negative value and always counts as newer.
		long diffDays = (System.currentTimeMillis() - pTimestamp) / DateUtils.DAY_IN_MILLIS;
		return (diffDays < days);
	}
	
	/**
	 * This function generates a random alphanumeric String.
	 * 
	 * @param length field the number of characters to be returned.
	 * @return String random value.
	 */
	public String randomString(int length) {             
        String validChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        // Each character is drawn uniformly from the 62 alphanumerics.
        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder( length );
        for( int i = 0; i < length; i++ )
             sb.append( validChars.charAt( rnd.nextInt(validChars.length()) ) );
        return sb.toString();
	}
	
	/**
	 * This function read style configuration.
	 * 
	 * @return Hashtable<String, String> values.
	 */
	public Hashtable<String, String> readStyleConfiguration() {
        
        Hashtable<String, String> res = new Hashtable<String, String>();
        FileSystemUtil fileSystemUtil = new FileSystemUtil();
        
        Context context = GlobalApplication.getAppContext();
        String path = context.getFilesDir().getPath();
        
		// Only the style keys are read from the cached login.json file. A missing file yields an
		// empty table.
		InputStream inputStream = fileSystemUtil.readJsonObjectFromFileSystem(new File(path + File.separator + "login.json"));

		if (inputStream != null) {
        	try {	
				String result = null;
	            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
	            StringBuilder builder = new StringBuilder();
	
	            // Line breaks are dropped, which is harmless for JSON.
	            while ((result = bufferedReader.readLine()) != null) {
	                builder.append(result);
	            }
	            bufferedReader.close();
	
	            JSONObject jsonObject = new JSONObject(builder.toString());
	                    
	    		String logo = jsonObject.optString("carpass_logo");
	    		String color = jsonObject.optString("carpass_colorPrimary");
	    		String button_color = jsonObject.optString("carpass_button_color");
	    		String dark_color = jsonObject.optString("carpass_colorPrimaryDark");
	    		String accent_color = jsonObject.optString("carpass_colorAccent");
	    		
	    		// optString gives "" for keys that are absent, so only keys that are present are
	    		// copied, under shorter names.
	    		if(logo != null && !logo.equals(""))
	    			res.put("logo", logo);
	    		
	    		if(color != null && !color.equals(""))
	    			res.put("colorPrimary", color);
	    		
	    		if(button_color != null && !button_color.equals(""))
	    			res.put("button_color", button_color);
	    		
	    		if(dark_color != null && !dark_color.equals(""))
	    			res.put("colorPrimaryDark", dark_color);
	    		
	    		if(accent_color != null && !accent_color.equals(""))
	    			res.put("colorAccent", accent_color);
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
		}
		
		return res;
	}
}
