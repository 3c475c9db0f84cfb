package com.cynerix.goup.manager;

import com.cynerix.goup.model.NotificationInfo.NotificationType;

import java.util.HashMap;
import java.util.Map;

/**
 * Which kind of alert an app's notification is, by the app's package name.
 */
public class NotificationInfoManager {
    private static NotificationInfoManager instance;
    private final Map<String, NotificationType> types = new HashMap<String, NotificationType>();

    public static synchronized NotificationInfoManager getInstance() {
        if (instance == null) {
            instance = new NotificationInfoManager();
        }
        return instance;
    }

    private NotificationInfoManager() {
        types.put("com.android.mms", NotificationType.SMS);
        types.put("com.android.messaging", NotificationType.SMS);
        types.put("com.google.android.apps.messaging", NotificationType.SMS);
        types.put("com.android.email", NotificationType.EMAIL);
        types.put("com.google.android.gm", NotificationType.EMAIL);
    }

    /** null for an app that is neither a messaging nor a mail app. */
    public NotificationType getNotificationByPackage(String packageName) {
        return types.get(packageName);
    }
}
