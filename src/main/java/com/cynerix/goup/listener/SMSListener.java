/*
 * Handles the SMS_RECEIVED broadcast by decoding each PDU in the intent into an SmsMessage and
 * forwarding the sender's contact name and a shortened body to the connected device. The gating,
 * time-offset arithmetic, truncation and encoding choice repeat SMSContentObserver, but the text
 * comes from the broadcast rather than the inbox. Each PDU is handled on its own, so when alerts
 * are enabled a message split over several PDUs gives one device call per part. Any exception
 * during decoding or sending is caught and only logged, and the remaining PDUs are then skipped.
 */
package com.cynerix.goup.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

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

public class SMSListener extends BroadcastReceiver {

	public static final String TAG = "PhoneStateListener";
	
	public void setUp(Context context) {
		// Prepares the shared Session with the given context; onReceive does not call this itself.
		Session.getInstance().setUp(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		DLog.e(TAG, "intent.getAction():" + intent.getAction().toString());
		
		// Any other broadcast reaching this receiver is ignored.
		if (!intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			return;
		}
		
		Bundle bundle = intent.getExtras();
		SmsMessage[] msg = null;
		if (bundle != null) {
			try {
				// "pdus" holds one byte array per PDU; if the key is missing, pdus is null and the
				// exception thrown on pdus.length is caught below.
				Object[] pdus = (Object[]) bundle.get("pdus");
				msg = new SmsMessage[pdus.length];
				for (int i = 0; i < msg.length; i++) {
					msg[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

					String msg_from = msg[i].getOriginatingAddress();
					String msgBody = msg[i].getMessageBody();
					// The originating address is looked up in contacts, and the resulting name is
					// what the device receives.
					String contactName = AndUtils.getNameFormContactNumber(context, msg_from);
					
					DLog.e(TAG, "ab : " + contactName);
					DLog.e(TAG, "message from:" + msg_from + "\n" + "message body:" + msgBody);
					
					// Settings and notification info are rebuilt for every PDU from copies of the
					// Session values, with defaults used when Session has none.
					Settings currentSetting = new Settings();
					Date now = AndUtils.getNormalizedDate(new Date(), Session.getInstance().appTimeZone);
					Date currentTime = new Date();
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
					if(startSeconds > endSeconds) {
						endSeconds += daySeconds;
						currentSec += daySeconds;
					}
					
					// Same limit as the observer: a 50-character body becomes its first 29
					// characters plus "...".
					if(msgBody.length() > 32){
						msgBody = msgBody.substring(0, 29) + "...";
					}
					
					DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
					boolean onOff = false;
					if(Session.getInstance().settings != null) {
						onOff = Session.getInstance().settings.vibrationOn;
					}
					
					// Sending needs all three: an SMS mode other than OFF, vibrationOn true (false
					// when settings are missing) and a known device.
					if((notificationInfo.getDBWithType(NotificationType.SMS) != NotificationMode.OFF) && onOff && deviceInfo != null) {
						// UTF-8 is checked first, then GB2312, then analog devices, which get no
						// name or text, and last the plain sendMessage.
						if (deviceInfo.supportUTF8()) {
							DLog.e(TAG, "sendMessageUTF8");
							DeviceManager.getInstance().sendMessageUTF8(contactName, msgBody);
						} else if (deviceInfo.supportGB2312()) {
							DLog.e(TAG, "sendMessageGB2312");
							DeviceManager.getInstance().sendMessageGB2312(contactName, msgBody);
						} else if (deviceInfo.isAnalog()) {
							DLog.e(TAG, "sendAnalogSms");
							DeviceManager.getInstance().sendAnalogSms();
						} else {
							DLog.e(TAG, "sendMessage(contactName, msgBody)");
							DeviceManager.getInstance().sendMessage(contactName, msgBody);
						}
					}
				}
			} catch (Exception e) {
				// The failure is logged and the loop ends, so the PDUs after the failing one are
				// not handled.
				DLog.e(TAG, "err : " + e.toString());
			}				
		}
	}
}
