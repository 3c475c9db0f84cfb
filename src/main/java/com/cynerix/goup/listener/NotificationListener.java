/*
 * Receives notification broadcasts that carry the source package in the "application" extra and a
 * title in "android.title", and forwards a matching alert to the connected device through
 * DeviceManager. It reads shared state from the Session singleton: deviceInfo must exist,
 * notificationInfo gives the mode for each type, and settings.vibrationOn must be true.
 * NotificationInfoManager maps the package to a NotificationType, and a package with no type stops
 * processing. Notifications from the SMS app are handed to SMSContentObserver, which reads the
 * newest inbox message, and while a call is ringing nothing is sent.
 */
package com.cynerix.goup.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.NotificationInfoManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.model.NotificationInfo.NotificationMode;
import com.cynerix.goup.model.NotificationInfo.NotificationType;
import com.cynerix.goup.util.DLog;

public class NotificationListener extends BroadcastReceiver {

	public static final String TAG = "NotificationListener";
	private Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		
		// Nothing is forwarded until Session holds device info, and this check runs before any
		// extras are read.
		if (deviceInfo == null) return;
		String applicationString = intent.getStringExtra("application");
		String title = intent.getExtras().getString("android.title");
		DLog.e(TAG, "title: " + title);

		DLog.e(TAG, "intent.getStringExtra(application)" + applicationString);
		if (applicationString == null) return;
		// ignore notifications posted by this app itself
		if (applicationString.matches("com.cynerix.*")) return;
		DLog.e(TAG, "applicationString");

        // A null result means the package has no mapping, and the check below stops on it.
        NotificationType type = NotificationInfoManager.getInstance().getNotificationByPackage(applicationString);

		DLog.e(TAG, "onReceive:" + type);
		
		if (type == null) return;
		NotificationInfo notificationInfo = Session.getInstance().notificationInfo;
		
		if (notificationInfo != null) {
			DLog.e(TAG, "notificationInfo != null)");
			NotificationMode mode = notificationInfo.getDBWithType(type);
			// vibrationOn counts as false while settings are not loaded, so missing settings block
			// every alert.
			boolean onOff = false;
			if(Session.getInstance().settings != null) {
				onOff = Session.getInstance().settings.vibrationOn;
			}
			if((mode != NotificationMode.OFF) && onOff) {
				// sendEmail is used only when the device reports email support; otherwise an EMAIL
				// type falls through to the generic path and goes out through sendNewEmail.
				if(deviceInfo.supportSendEmail() && type == NotificationType.EMAIL) {
					DeviceManager.getInstance().sendEmail();
					DLog.e(TAG, "send email!!!!");
				} else {
					if(applicationString.equals("com.android.mms")) {
						// The title is not used for SMS; the observer is passed selfChange false
						// so that it does not return early and queries the inbox itself.
						new SMSContentObserver(context, null).onChange(false);
					} else if(TelephonyManager.CALL_STATE_RINGING ==
						      ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState()) {   
						// While the phone is ringing, social and email alerts are only logged and
						// not sent.
						DLog.e(TAG, "ifififififififififiif");
					} else {
						DLog.e(TAG, "send social!!!!" + type);
						if(type == NotificationType.EMAIL) {
							DeviceManager.getInstance().sendNewEmail(type, title);
						} else {
							DeviceManager.getInstance().sendSocial(type, title);
						}
					}
				}
			}
		}
	}
	
	public void setUp(Context context) {
		this.context = context;
		
	}
}
