/*
 * Posts, replaces and cancels one app notification built with NotificationCompat. A JSON command
 * given to showNotification picks a plain, big-text or big-picture style from the ending of
 * params.type. Each style starts from the shared builder in getSimpleNotification, which adds the
 * tap intent to AppActivity, icons, vibration and lights. Every post and cancel uses
 * NOTIFICATION_ID, so a new notification replaces whichever one is showing. Overloads without a
 * Context fall back to ViewContext.app.
 */
package com.obririx.cocos2d.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.obririx.cocos2d.plugin.ViewContext.ViewContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.obririx.bgc.AppActivity;
import jp.obririx.bgc.R;

import org.json.JSONObject;

public class SimpleNotificationManager {
	public static final int NOTIFICATION_ID = 66573;
	private static final String TAG = "SimpleNotificationManager";

	public static void showNotification(String param) {
		SimpleNotificationManager.showNotification(ViewContext.app, param);
	}

	/**
	 * Expects {"method":"notification","params":{"type","ticker","title","text", plus "summary"
	 * for big and "summary" and "picture" for picture}}. For example, type "x_big" with those keys
	 * routes to bigNotification. A missing key or malformed JSON throws JSONException, which the
	 * catch below only prints. A method other than "notification" or an unmatched type posts
	 * nothing.
	 */
	public static void showNotification(Context context, String param) {
		try {
			JSONObject jsObject = new JSONObject(param);
			String method = jsObject.getString("method");
			JSONObject params = jsObject.getJSONObject("params");
			if(method.equals("notification")){
				String type = params.getString("type");
				String ticker = params.getString("ticker");
				String title = params.getString("title");
				String text = params.getString("text");
				// This is a suffix match, so "normal" and "push_normal" both select the plain
				// style. None of the three suffixes ends another, so the order of the checks does
				// not change the result.
				if(type.endsWith("normal")){
					SimpleNotificationManager.simpleNotification(context, ticker, title, text);
				}else if(type.endsWith("big")){
					String bigText = params.getString("summary");
					SimpleNotificationManager.bigNotification(context, ticker, title, text, bigText);
				}else if(type.endsWith("picture")){
					String bigText = params.getString("summary");
					String bigPic = params.getString("picture");
					SimpleNotificationManager.picturenotification(context, ticker, title, text, bigText, bigPic);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void removeNotification(){
		SimpleNotificationManager.removeNotification(ViewContext.app);
	}

	/**
	 * Cancels only the notification posted under NOTIFICATION_ID. It does nothing if that
	 * notification is no longer shown.
	 */
	public static void removeNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
		manager.cancel(NOTIFICATION_ID);  
	}

	/**
	 * 普通通知
	 * @param ticker   ticker info
	 * @param title    notification title
	 * @param msg      notification info
	 */
	public static void simpleNotification(String ticker, String title, String msg){
		simpleNotification(ViewContext.app, ticker, title, msg);
	}

	public static void simpleNotification(Context context, String ticker, String title, String msg){
		NotificationCompat.Builder builder = getSimpleNotification(context, ticker, title, msg);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
		Notification notification = builder.build();
		// Reusing the fixed id replaces any earlier notification from this class instead of
		// stacking a new one.
		manager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * 大文本通知
	 * @param ticker      ticker info
	 * @param title       notification title
	 * @param msg         notification info
	 */
	public static void bigNotification(String ticker, String title, String msg, String summaryText) {
		bigNotification(ViewContext.app, ticker, title, msg, summaryText);
	}

	public static void bigNotification(Context context, String ticker, String title, String msg, String summaryText) {
		NotificationCompat.Builder builder = getSimpleNotification(context, ticker, title, msg);
		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(builder); 
		// The expanded view shows msg again in full under the title, with summaryText as its
		// summary line.
		bigStyle.bigText(msg);
		bigStyle.setBigContentTitle(title);
		bigStyle.setSummaryText(summaryText);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
		Notification notification = bigStyle.build();
		manager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * 带图片的通知
	 * @param ticker      ticker info
	 * @param title       notification title
	 * @param msg         notification info
	 * @param src         url for the big picture; falls back to a big text notification if it cannot be loaded
	 */
	public static void picturenotification(String ticker, String title, String msg, String summaryText, String src) {
		picturenotification(ViewContext.app, ticker, title, msg, summaryText, src);
	}

	public static void picturenotification(Context context, String ticker, String title, String msg, String summaryText, String src) {
		// The image is fetched synchronously on the calling thread. A null result from a bad URL,
		// an I/O failure or undecodable data degrades to the big-text style, so a notification is
		// still posted.
		Bitmap pic = getBitmapFromURL(src);
		if(pic == null){
			SimpleNotificationManager.bigNotification(context, ticker, title, msg, summaryText);
		}else{
			NotificationCompat.Builder builder = getSimpleNotification(context, ticker, title, msg);
			NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle(builder);
			bigStyle.bigPicture(pic);
			bigStyle.setBigContentTitle(title);
			// The summary line shows summaryText, as in the big-text variant.
			bigStyle.setSummaryText(summaryText);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
			Notification notification = bigStyle.build();
			manager.notify(NOTIFICATION_ID, notification);
		}
	}

	/**
	 * Shared base for all three styles. The callers add a style on top of it and post the result
	 * under NOTIFICATION_ID.
	 */
	private static NotificationCompat.Builder getSimpleNotification(Context context, String ticker, String title, String msg){
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
		builder.setContentIntent(getIntent(context));
		builder.setTicker(ticker);
		builder.setContentTitle(title);
		builder.setContentText(msg);
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setLargeIcon(largeIcon);
		builder.setWhen(System.currentTimeMillis());
		// The notification is dismissed when the user taps it.
		builder.setAutoCancel(true);
		// Android reads this array as alternating off and on durations in milliseconds, starting
		// with an off period.
		builder.setVibrate(new long[] { 0, 100, 100, 100, 100, 100, 500, 100, 100, 100, 100, 100 });
		builder.setLights(0xFF0A111C, 500, 5000);
		return builder;
	}

	private static PendingIntent getIntent(Context context){
		Intent intent = new Intent(context, AppActivity.class);
		// Carries the posting time under the key "notification" to the launched AppActivity.
		intent.putExtra("notification", System.currentTimeMillis());
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0. The
		// notification then holds a fresh one whose extra has the latest timestamp.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Returns null on any IOException, including a malformed URL, since MalformedURLException is
	 * an IOException. It also returns null when decodeStream cannot decode the response. The
	 * finally block disconnects whether or not the read succeeded.
	 */
	public static Bitmap getBitmapFromURL(String src)  {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try{
            URL url = new URL(src);
            conn = (HttpURLConnection)url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream input = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            if(conn != null){
                conn.disconnect();
            }
        }
		return bitmap;
	}
}
