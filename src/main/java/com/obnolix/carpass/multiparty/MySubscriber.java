package com.obnolix.carpass.multiparty;

import android.content.Context;

import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

/**
 * The subscriber MySession makes for each remote stream, tagged with the id of the user behind it.
 */
public class MySubscriber extends Subscriber {

	/**
	 * Null until setUserId is called after construction.
	 */
	private String userId;

	public MySubscriber(Context context, Stream stream) {
		super(context, stream);
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
