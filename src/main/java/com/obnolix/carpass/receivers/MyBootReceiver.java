package com.obnolix.carpass.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnolix.carpass.services.LocationService;

/**
 * This receiver is used to (re)start the LocationService when its broadcast is received.
 * 
 */
public class MyBootReceiver extends BroadcastReceiver
{ 	
    /**
     * Starts LocationService on every broadcast this receiver is registered for, whatever the
     * action.
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    { 
        System.err.println("onStartCommand pre");
        Intent startServiceIntent = new Intent(context, LocationService.class);  
        // The flag is needed because the intent is started from a receiver context rather than an
        // activity.
        startServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(startServiceIntent); 
    } 
}
