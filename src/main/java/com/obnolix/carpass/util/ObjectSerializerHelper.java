/*
 * Turns Serializable objects into Base64 text of their Java serialization bytes and back, so they
 * can be kept as strings. objectToString returns null on an IOException, and stringToObject
 * returns null when reading or casting fails.
 */
package com.obnolix.carpass.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializerHelper {
    public static String objectToString(Serializable object) {
    	String encoded = null;
        try {
            ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
            ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
            objStream.writeObject(object);
            // Closing flushes the object stream, so the byte array is complete before it is
            // encoded.
            objStream.close();
            encoded = Base64.encodeToString(serialObj.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    public static Serializable stringToObject(String objectString) {
        // Uses the same DEFAULT flag as the encoder. The line breaks that DEFAULT encoding inserts
        // are accepted here.
        byte [] objectBytes = Base64.decode(objectString, Base64.DEFAULT);
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(objectBytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (Serializable)ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        } catch(ClassCastException e) {
        	e.printStackTrace();
        }
        return null;
    }
}
