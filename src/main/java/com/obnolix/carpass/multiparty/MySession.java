/*
 * Wraps an OpenTok session that publishes the device camera once connected and shows incoming
 * video in a preview container. Credentials come from the configuration passed to the constructor,
 * and connect() supplies its token. Each received stream gets a subscriber, which is recorded in a
 * list and in two maps keyed by stream and by connection id. Dropping a stream removes it from all
 * three and restores the placeholder text and image. The stream callbacks use the preview views
 * directly, so the setters need to be called before connect().
 */
package com.obnolix.carpass.multiparty;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolix.carpass.config.OpenTokConfiguration;
import com.opentok.android.Connection;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import java.util.ArrayList;
import java.util.HashMap;

public class MySession extends Session {

	private ViewGroup mPreview;
	private TextView mPreviewText;
	private ImageView mPreviewImage;
	private ImageView mPreviewImageDuringCall;
	private Context mContext;
	private ArrayList<MySubscriber> mSubscribers = new ArrayList<MySubscriber>();
	/**
	 * Lets onStreamDropped find the subscriber for a stream; it is updated together with
	 * mSubscribers and mSubscriberConnection.
	 */
	private HashMap<Stream, MySubscriber> mSubscriberStream = new HashMap<Stream, MySubscriber>();
	private HashMap<String, MySubscriber> mSubscriberConnection = new HashMap<String, MySubscriber>();
	/**
	 * Created in onConnected and stopped and destroyed in onDisconnected.
	 */
	Publisher currentPublisher;
	private boolean isConnected = false;
	private OpenTokConfiguration config;


	public MySession(Context context, OpenTokConfiguration config) {
		super(context, config.getAPI_KEY(), config.getSESSION_ID());
		this.config = config;
		this.mContext = context;
	}


	public boolean getConnected(){
		return  isConnected;
	}

	public void setPreviewView(ViewGroup view) {
		this.mPreview = view;
	}

	public void setPreviewText(TextView view) {
		this.mPreviewText = view;
	}
	public void setPreviewImage(ImageView view) {
		this.mPreviewImage = view;
	}
	public void setPreviewImageDuringCall(ImageView view){this.mPreviewImageDuringCall = view;}

	public void connect(){
		super.connect(this.config.getTOKEN());
	}

	@Override
	protected void onConnected() {
		final Publisher publisher = new Publisher(this.mContext, "Client", true, false);
		this.currentPublisher = publisher;
		this.publish(publisher);
		publisher.setStyle("STYLE_VIDEO_SCALE",
				"STYLE_VIDEO_FILL");
		// The flag becomes true only after the publisher has been created and published.
		isConnected = true;
	}

	@Override
	protected void onDisconnected() {
		super.onDisconnected();
		isConnected = false;

		// The publisher is null when the session disconnects before onConnected has run.
		if (currentPublisher != null) {
			currentPublisher.getCapturer().stopCapture();
			currentPublisher.destroy();
		}
	}

	@Override
	protected void onStreamReceived(Stream stream) {
		MySubscriber subscriber = new MySubscriber(this.mContext, stream);

		// The connection data sent by the remote side becomes the subscriber's user id.
		subscriber.setUserId(stream.getConnection().getData());

		subscriber.setSubscribeToVideo(true);
		subscriber.setSubscribeToAudio(true);
		
		this.subscribe(subscriber);

		this.mSubscribers.add(subscriber);
		this.mSubscriberStream.put(stream, subscriber);
		this.mSubscriberConnection.put(stream.getConnection().getConnectionId(), subscriber);

		// Only video streams take over the preview. Earlier views are removed, so the newest
		// stream replaces the one shown before, and the placeholders are hidden.
		if(stream.hasVideo()) {
			mPreview.removeAllViews();
			mPreview.addView(subscriber.getView());

			mPreviewText.setVisibility(View.INVISIBLE);
			mPreviewImage.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onStreamDropped(Stream stream) {
		MySubscriber subscriber = this.mSubscriberStream.get(stream);
		if (subscriber != null) {
			this.mSubscribers.remove(subscriber);
			this.mSubscriberStream.remove(stream);
			this.mSubscriberConnection.remove(stream.getConnection().getConnectionId());

			// Mirrors the video branch of onStreamReceived; the in-call image is hidden as well.
			if(stream.hasVideo()) {
				mPreview.removeAllViews();
				mPreviewText.setVisibility(View.VISIBLE);
				mPreviewImage.setVisibility(View.VISIBLE);

				mPreviewImageDuringCall.setVisibility(View.GONE);
			}

		}
	}


	@Override
	protected void onSignalReceived(String type, String data, Connection connection) {
		super.onSignalReceived(type, data, connection);
	}

}
