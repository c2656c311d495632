/*
 * Loads a raw Android resource in Java properties format into a string table, which callers read
 * back through getLocalConfiguration. initConfiguration must run first, because until then the
 * getter returns null. Each call replaces the table with a new one. If the resource cannot be
 * opened or parsed, the error is only printed and the new table stays empty.
 */
package com.obnolix.carpass.config;

import android.content.Context;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class ConfigurationManager {

    Hashtable<String, String> localConfiguration = null;

    public void initConfiguration(Context context, int source)
    {
        Properties properties = new Properties();

        this.localConfiguration = new Hashtable<String,String>();

        // try-with-resources closes the resource stream whether loading succeeds or throws.
        try (InputStream rawResource = context.getResources().openRawResource(source))
        {
            properties.load(rawResource);

            // copy every property into the local configuration table
            Enumeration enuKeys = properties.propertyNames();
            while (enuKeys.hasMoreElements())
            {
                String key = (String) enuKeys.nextElement();
                String value = properties.getProperty(key);
                this.localConfiguration.put(key, value);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Hashtable<String, String> getLocalConfiguration() {
        return localConfiguration;
    }

}
