/*
 * Handles the alarm broadcasts by posting a status-bar notification with the broadcast's "content"
 * text. It posts only when the app's own process is not in the foreground. Tapping the
 * notification opens AppActivity.
 */
package com.velbedor;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ly.xmsl.R;

import java.util.List;

import org.cocos2dx.lua.AppActivity;

public class PushNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(Config.TAG, "NotificationReceiver enter");
		// 剔除本游戏退到前台情况
		boolean inForeground = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = "";
		try {
			PackageInfo Pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			packageName = Pinfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the package lookup fails, the name stays empty and no notification is posted.
		if(packageName.length() > 0){
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses){
				
				// Only the process named exactly like the package counts. A match that is merely
				// visible or in the background still counts as not foreground, so the notification
				// is posted.
				if(appProcess.processName.equals(packageName)){
					if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
						inForeground = true;
						Log.d(Config.TAG, packageName+", in foreground");
						break;
					}
				}
			}
			
			if(!inForeground){ 
				// A broadcast without a "content" extra passes null, which leaves the ticker and
				// text empty.
				notify(context,intent.getStringExtra("content"));
			}
		}
	}

	public void notify(Context context, String content) {

		Intent notifyIntent = new Intent(context,AppActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one PendingIntent
		// that opens AppActivity.
		PendingIntent notify_Intent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// DEFAULT_ALL applies the default sound, vibration and lights, and auto-cancel removes the
		// notification once it is tapped. The title is the app name.
		Notification notify = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setTicker(content)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(content)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(notify_Intent).build();

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A later alarm replaces a notification that is still showing, since every one is posted
		// with the same id.
		mNotificationManager.notify(0,  //因为整个程序公用一个notify，所以可以用0
				notify);	
	}
}
