package icu.leen125.encotime;

import android.service.notification.NotificationListenerService;

/**
 * 空的通知监听服务，不处理任何回调。
 */
public class MediaWatcher extends NotificationListenerService {
}
