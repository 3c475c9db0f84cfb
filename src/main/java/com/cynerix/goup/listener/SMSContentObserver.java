/*
 * Reads the newest message from the SMS inbox and forwards the sender's name and a shortened body
 * to the connected device, picking the device call by the text encoding the device supports. It
 * runs either as a ContentObserver or when NotificationListener calls onChange directly. The
 * gating matches SMSListener: the SMS mode must not be OFF, settings.vibrationOn must be true and
 * deviceInfo must exist. If the inbox is empty, name and message stay empty strings and are still
 * sent when the gates pass.
 */
package com.cynerix.goup.listener;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.model.NotificationInfo.NotificationMode;
import com.cynerix.goup.model.NotificationInfo.NotificationType;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

public class SMSContentObserver extends ContentObserver {
	private static String TAG = "SMSContentObserver";
	private Context mContext;
	private Handler mHandler;
	private int MSG_OUTBOXCONTENT = 2;

	public SMSContentObserver(Context context, Handler handler) {
		// The handler goes to ContentObserver; NotificationListener passes null and calls onChange
		// itself.
		super(handler);
		mContext = context;
		mHandler = handler;
	}

	// 当ContentObserver所观察的Uri发生变化时，便会触发它。
	@Override
	public void onChange(boolean selfChange) {
		DLog.e(TAG, "the sms table has changed  " + selfChange);
		// Changes caused by this observer's own writes are ignored.
		if (selfChange) return;

		Uri outSMSUri = Uri.parse("content://sms/inbox");
		// Sorting by date descending puts the most recent message first, so moveToFirst reads the
		// latest one.
		Cursor cursor = mContext.getContentResolver().query(outSMSUri, null,
				null, null, "date desc");
		if (null != cursor) {
			DLog.e(TAG, "the number of send is" + cursor.getCount());

			StringBuilder sb = new StringBuilder();
			
			String name = "";
			String phoneNumber = "";
			String message = "";
			if(cursor.moveToFirst()) {
				phoneNumber = cursor.getString(cursor.getColumnIndex("address"));
				// The sender number is turned into a contact name through AndUtils, and that name,
				// not the number, is what gets sent.
				name = AndUtils.getNameFormContactNumber(mContext, phoneNumber);
				message = cursor.getString(cursor.getColumnIndex("body")); 
			}
			
			// The cursor is closed before any device call, so it is not held open while sending.
			cursor.close();
			
			Settings currentSetting = new Settings();
			Date now = AndUtils.getNormalizedDate(new Date(), Session.getInstance().appTimeZone);
			Date currentTime = new Date();
			// The gap between now and getNormalizedDate's result, in whole seconds; for example, a
			// gap of 9 hours 30 minutes gives 34200.
			long currentSec = (currentTime.getTime() - now.getTime())/1000;
			long daySeconds = 60*60*24;
			
			NotificationInfo notificationInfo = new NotificationInfo();
			if (Session.getInstance().notificationInfo != null) {
				notificationInfo = new NotificationInfo(Session.getInstance().notificationInfo);
			}
			if (Session.getInstance().settings != null) {
				currentSetting = new Settings(Session.getInstance().settings);
			}
			
			long startSeconds = currentSetting.phoneAlertStartTime;
			long endSeconds = currentSetting.phoneAlertEndTime;
			// When start exceeds end, both end and the current offset gain 86400 seconds; for
			// example, an end of 25200 becomes 111600.
			if(startSeconds > endSeconds) {
				endSeconds += daySeconds;
				currentSec += daySeconds;
			}
			
			// Bodies longer than 32 characters are cut to 29 characters plus "...", so a
			// 40-character body comes out at 32.
			if(message.length() > 32){
				message = message.substring(0, 29) + "...";
			}
			
			DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
			boolean onOff = false;
			if(Session.getInstance().settings != null) {
				onOff = Session.getInstance().settings.vibrationOn;
			}
			
			// The SMS mode is read from a copy of notificationInfo, or from a default
			// NotificationInfo when Session has none.
			if((notificationInfo.getDBWithType(NotificationType.SMS) != NotificationMode.OFF) && onOff && deviceInfo != null) {
		        // The checks run in order: UTF-8 first, then GB2312, then analog devices, which
		        // get a bare alert with no name or text, and last the plain sendMessage.
		        if (deviceInfo.supportUTF8()) {
		        	DLog.e(TAG, "sendMessageUTF8");
		            DeviceManager.getInstance().sendMessageUTF8(name, message);
		        }
		        else if (deviceInfo.supportGB2312()) {
		        	DLog.e(TAG, "sendMessageGB2312");
		            DeviceManager.getInstance().sendMessageGB2312(name, message);
		        }
		        else if (deviceInfo.isAnalog()) {
		        	DLog.e(TAG, "sendAnalogSms");
		            DeviceManager.getInstance().sendAnalogSms();
		        } else {
		        	DLog.e(TAG, "sendMessage(contactName, msgBody)");
		            DeviceManager.getInstance().sendMessage(name, message);
		        }
			}
			
			DLog.e(TAG, sb.toString());
		}
	}
}
