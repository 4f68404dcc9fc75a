/*
 * Creates a platform Notification.Builder bound to the given context and notification channel id.
 */
package com.galbedex.rtc;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderFactory {

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
