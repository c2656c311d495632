package com.obnolix.carpass.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Class with some methods to save, read, and delete JSONObject files from a file system.
 * 
 */
public class FileSystemUtil {
	
    /**
     * Delete a file.
     * 
     * @param file the file to be deleted.
     */    
	public void deleteJsonObjectFromFileSystem(File file) {
		try {
			// The boolean result is ignored, so a failed delete goes unnoticed.
			file.delete();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This function opens the file holding a JSONObject.
	 * 
	 * @param file field with the path and filename of the file.
	 * @return an InputStream on the file, or null if the file does not exist.
	 */
	public InputStream readJsonObjectFromFileSystem(File file) {
		// The caller owns the returned stream and must close it.
		InputStream objToReturn = null;
		
        try {
        	objToReturn = new FileInputStream(file);
        } catch (FileNotFoundException e) {
         System.err.println("ERROR - FILE NOT FOUND: " + file);
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        return objToReturn;
	}
	
	/**
	 * This function copies a stream into a file of the file system, then closes both.
	 * 
	 * @param inputStream field with the stream to be copied.
	 * @param file field with the file to be written.
	 */
	public void writeStreamToFileSystem(InputStream inputStream, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[4096];
		for (int n; (n = inputStream.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		inputStream.close();
		out.close();
	}
	
	/**
	 * This function write the JSONObject in the file system.
	 * 
	 * @param jsonObject field with the jsonObject to be saved.
	 * @param file field with the file to be written.
	 * @param overWrite field with a boolean to force the overwriting if a file already exists.
	 * @return true if the file was written.
	 */
	public boolean writeJsonObjectToFileSystem(JSONObject jsonObject, File file, boolean overWrite) {
		try {
            
            // Serialising first means a failure here leaves any existing file untouched.
            String contentsJSONObject = jsonObject.toString();
            
            if(file.exists()) {
                if (!overWrite) {
                    return false;
				} else { // If this file already exists and overwritting was activate
                    // Deleting the file and creating it again.
                    file.delete();
                }
			}
            
            FileWriter writer = new FileWriter(file);
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            bufferedWriter.write(contentsJSONObject);
            bufferedWriter.close();
		} catch (Exception e) {
            e.printStackTrace();
            return false;
		}
		
		return true;
	}
}
