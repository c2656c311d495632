/*
 * Declares an Android service that refuses binding, since onBind returns null.
 */
package com.obnolix.carpass.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LocationService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
