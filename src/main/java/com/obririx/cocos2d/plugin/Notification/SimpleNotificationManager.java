/*
 * Turns JSON requests into status-bar notifications, either showing them now or scheduling them
 * through AlarmManager. setNotification parses the request and either cancels the pending alarm,
 * shows at once, or arms an alarm whose broadcast goes to NotificationReciver with the same JSON.
 * showNotification then reads "method" and "params" and picks the plain, big-text or big-picture
 * form by the ending of params.type. Every form is built on getSimpleNotification and posted under
 * the single NOTIFICATION_ID, so a new notification replaces the one on screen. The overloads
 * without a Context use the shared ViewContext.app activity.
 */
package com.obririx.cocos2d.plugin.Notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.obririx.cocos2d.plugin.ViewContext.ViewContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.obririx.bgc.AppActivity;
import jp.obririx.bgc.NotificationReciver;
import jp.obririx.bgc.R;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SimpleNotificationManager {
	private static final String TAG = SimpleNotificationManager.class.getSimpleName();

	/**
	 * One fixed id for every notification, so only one is ever visible and removeNotification
	 * clears it.
	 */
	public static final int NOTIFICATION_ID = 66573;

	public static void setNotification(final String jsonData){
		setNotification(ViewContext.app, jsonData);
	}
	public static void setNotification(final Context context,final String jsonData){
		if (jsonData != null){
			try{
				Intent intent = new Intent(context,NotificationReciver.class);
				intent.putExtra("jsonData", jsonData);
				// Request code 0 and the same receiver give every call the same PendingIntent
				// identity, since extras are not part of it. A new alarm therefore replaces the
				// previous one, and FLAG_UPDATE_CURRENT swaps in the new JSON.
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				JSONObject json = new JSONObject(jsonData);
				// Any non-null "cancel" value cancels whatever alarm is pending, whatever the
				// other fields hold.
				if (!json.isNull("cancel")){
					am.cancel(pi);
				}else{
					if (json.isNull("time")){
						showNotification(context,jsonData);
					}else{
						// "time" is in seconds; for example, 60 becomes 60000 ms since the epoch.
						// That is already past, so the notification is shown at once instead of
						// being scheduled.
						long showTime = json.getLong("time")*1000;
						if (showTime < System.currentTimeMillis()){
							showNotification(context,jsonData);
						}else{
							am.set(AlarmManager.RTC, showTime, pi);
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void showNotification(final String jsonData){
		showNotification(ViewContext.app, jsonData);
	}

	public static void showNotification(final Context context,final String jsonData){
		try{
			JSONObject json = new JSONObject(jsonData);
			// getString and getJSONObject throw when a key is missing, so a request without method
			// or params posts nothing.
			String method = json.getString("method");
			JSONObject params = json.getJSONObject("params");
			if (method.equals("notification")){
				String type = params.getString("type");
				String ticker = params.getString("ticker");
				String title = params.getString("title");
				String text = params.getString("text");
				if (type.endsWith("normal")){
					simpleNotification(context, ticker, title, text);
				} else if (type.endsWith("big")){
					// The big form requires "summary". Without it, getString throws and nothing is
					// posted.
					String summary = params.getString("summary");
					bigNotification(context, ticker, title, text,summary);
				} else if (type.endsWith("picture")){
					String summary = null;
					// For pictures, the summary is optional and stays null when absent.
					if (!params.isNull("summary")){
						summary = params.getString("summary");
					}
					String picture = params.getString("picture");
					picturenotification(context, ticker, title, text,summary,picture);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void removeNotification(){
		removeNotification(ViewContext.app);
	}

	public static void removeNotification(final Context context){
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}

	public static void simpleNotification(final String ticker,final String title,final String msg){
		simpleNotification(ViewContext.app, ticker, title,msg);
	}

	public static void simpleNotification(final Context context,final String ticker,final String title,final String msg){
		NotificationCompat.Builder builder = getSimpleNotification(context, ticker, title, msg);
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = builder.build();
		nm.notify(NOTIFICATION_ID,note);
	}

	public static void bigNotification(final String ticker,final String title,final String msg,final String summaryText){
		bigNotification(ViewContext.app, ticker,title,msg,summaryText);
	}

	public static void bigNotification(final Context context,final String ticker,final String title,final String msg,final String summaryText){
		NotificationCompat.Builder builder = getSimpleNotification(context, ticker, title, msg);
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
		bigTextStyle.bigText(msg);
		bigTextStyle.setBigContentTitle(title);
		if (summaryText != null)
			bigTextStyle.setSummaryText(summaryText);

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = bigTextStyle.build();
		nm.notify(NOTIFICATION_ID,note);
	}

	public static void picturenotification(final String ticker,final String title,final String msg,final String summaryText,final String src){
		picturenotification(ViewContext.app, ticker, title, msg, summaryText, src);
	}

	/**
	 * The picture is fetched on a background thread. onPostExecute then runs on the UI thread to
	 * post the result.
	 */
	public static void picturenotification(final Context context,final String ticker,final String title,final String msg,final String summaryText,final String src){
		// Downloads the picture off the UI thread; falls back to a big-text notification if it fails
		AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>(){
			@Override
			protected Bitmap doInBackground(String... src) {
				return getBitmapFromURL(src[0]);
			}

			@Override
			protected void onPostExecute(Bitmap pic){
				if (pic == null){
					// When the download or decode fails, the same texts go out as a big-text
					// notification, and a null summary is simply skipped there.
					bigNotification(context, ticker, title, msg,summaryText);
				}else{
					NotificationCompat.Builder builder = getSimpleNotification(context, ticker, title, msg);
					NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
					bigPictureStyle.bigPicture(pic);
					bigPictureStyle.setBigContentTitle(title);
					// The summary line shows summaryText, or the message text when there is none.
					bigPictureStyle.setSummaryText(summaryText != null ? summaryText : msg);

					NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification note = bigPictureStyle.build();
					nm.notify(NOTIFICATION_ID,note);
				}
			}
		};
		task.execute(src);
	}

	/**
	 * This is the shared base for every form: it taps back into AppActivity, auto-cancels when
	 * tapped, and carries the app icons, a vibration pattern and an LED blink.
	 */
	private static NotificationCompat.Builder getSimpleNotification(final Context context,final String ticker,final String title,final String msg){
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);

		builder.setContentIntent(getIntent(context));
		builder.setTicker(ticker);
		builder.setContentTitle(title);
		builder.setContentText(msg);
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setLargeIcon(largeIcon);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);

		// The first value is a delay, then the values alternate between vibrating and pausing, in
		// milliseconds.
		long[] vibrate = { 0, 100, 100, 100, 100, 100, 500, 100, 100, 100, 100, 100 };
		builder.setVibrate(vibrate);
		// The LED is on for 500 ms and off for 5000 ms, repeating.
		builder.setLights(0xFF0A111C, 500, 5000);

		return builder;
	}

	private static PendingIntent getIntent(final Context context){
		Intent intent = new Intent(context, AppActivity.class);
		// The timestamp extra tells AppActivity it was opened from a notification.
		// FLAG_UPDATE_CURRENT refreshes it each time.
		intent.putExtra("notification", System.currentTimeMillis());
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Returns null when the URL is malformed, the connection fails or the stream is not a
	 * decodable image. Because it blocks on the network, it is only called from doInBackground
	 * here.
	 */
	public static Bitmap getBitmapFromURL(final String src) {
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(src);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return bitmap;
	}
}
