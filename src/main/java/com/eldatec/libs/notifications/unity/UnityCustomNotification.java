/*
 * Parses a JSON payload with Gson into this object's fields, then converts them into a
 * CustomNotification built on the custom_notification_base layout, with title and description text
 * and colors and up to three images found by drawable name. fromJson must supply the Context
 * before getCustomNotification runs, because Gson never fills the transient context field.
 */
package com.eldatec.libs.notifications.unity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.eldatec.libs.notifications.CustomNotification;
import com.eldatec.libs.notifications.NotificationProperty;

import java.io.Serializable;

public class UnityCustomNotification implements Serializable {
	
	/**
	 * Shared by every fromJson call.
	 */
	private static final Gson GSON = new Gson();
	
	private String tag;
	private int delayInSeconds;
	private String title;
	private String titleColor;
	private String description;
	private String descriptionColor;
	private String backgroundImage;
	private String backgroundIcon;
	private String notificationIcon;
	/**
	 * Transient so Gson skips it and Java serialization leaves it out; only fromJson sets it.
	 */
	private transient Context context;
	
	public CustomNotification getCustomNotification() {
		// Color.parseColor takes strings such as "#FF0000", and an unparsable colour throws
		// IllegalArgumentException, so both colour fields must be valid.
		CustomNotification notification = new CustomNotification(context.getPackageName(), R.layout.custom_notification_base)
			.addProperty(NotificationProperty.text(R.id.notification_title, title))
			.addProperty(NotificationProperty.textColor(R.id.notification_title, Color.parseColor(titleColor)))
			.addProperty(NotificationProperty.text(R.id.notification_description, description))
			.addProperty(NotificationProperty.textColor(R.id.notification_description, Color.parseColor(descriptionColor)));
		
		setNotificationResource(backgroundImage, notification, R.id.notification_background);            
		setNotificationResource(backgroundIcon, notification, R.id.background_icon);
		setNotificationResource(notificationIcon, notification, R.id.notification_icon);
		
		return notification;
    }
		
	private void setNotificationResource(String resourceName, CustomNotification notification, int viewId) {
		Resources res = context.getResources();
        String packageName = context.getPackageName();
        
        // A name such as "ic_launcher" is looked up among the app's own drawables.
        int resID = resourceName == null ? 0 : res.getIdentifier(resourceName, "drawable", packageName);
        
        // An omitted name, or one that getIdentifier finds no drawable for (0), leaves the view
        // with its layout default.
        if(resID != 0) {
        	notification.addProperty(NotificationProperty.imageViewResource(viewId, resID));
        }
	}
	
	public static UnityCustomNotification fromJson(String json, Context context) {
		// A null or empty string yields null without parsing, and fields missing from the JSON
		// keep Java defaults, so delayInSeconds becomes 0.
		UnityCustomNotification notification = TextUtils.isEmpty(json) ? null : GSON.fromJson(json, UnityCustomNotification.class);
		if (notification != null) {
			notification.context = context;
		}
		return notification;
	}
	
	public String getTag() {
		return tag;
	}
	
	public int getDelayInSeconds() {
		return delayInSeconds;
	} 
}
