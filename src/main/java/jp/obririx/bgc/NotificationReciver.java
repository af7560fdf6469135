/*
 * Shows a notification from the broadcast's "jsonData" extra, passing null when the extra is
 * absent.
 */
package jp.obririx.bgc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obririx.cocos2d.plugin.Notification.SimpleNotificationManager;

//通知のブロードキャストを受けると呼ばれる。Intentに付加されたデータを
//SimpleNotificationManager側に渡している。
public class NotificationReciver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String jsonData = intent.getStringExtra("jsonData");
		SimpleNotificationManager.showNotification(context, jsonData);
	}
}
