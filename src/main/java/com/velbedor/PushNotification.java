/*
 * Schedules local notifications as AlarmManager broadcasts that share one action string and carry
 * the text in a "content" extra. addPushNotification parses the caller's time string and hands
 * each alarm to addOneAlarm. addOneAlarm computes the fire time and registers a PendingIntent
 * whose request code comes from getPendingRequestCode. For fixed-time requests, it first cancels
 * the earlier daily series for the same hour by rebuilding the same request codes, then schedules
 * one alarm per day.
 */
package com.velbedor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.cocos2dx.lua.AppActivity;

/** 
 *
 * 推送功能
 * 范围：本地推送
 ******************************************************/
public class PushNotification {
	
	private AppActivity mActivity = null;
	
	// 允许的alarm最大数量
	private final static int	COUNT_DAYS = 15;
	private final static String NOTIFICATION_ACTION = "com.velbedor.notification";
	
	public PushNotification(AppActivity activity) {
		mActivity = activity;
	}
	
	/**
	 * 添加推送
	 * @param notifyType
	 * @param subContent
	 * @param timeConfig
	 */
	public void addPushNotification(int notifyType, String subContent, String timeConfig){
		if (notifyType == Config.DELAY_NOTIFICATION) {
			Pattern pattern = Pattern.compile("^[\\d]+$");       
			// A delay is whole seconds as digits only; an empty string, a sign or spaces schedule
			// nothing, and a digit string too large for int makes parseInt throw
			// NumberFormatException.
			if (pattern.matcher(timeConfig).matches()) {
				int totalSec = Integer.parseInt(timeConfig);
				int hourSec = 3600;
				// Splits the seconds into hours, minutes and seconds for addOneAlarm. Example:
				// "3725" gives 1 hour, 125 seconds left, then 2 minutes and 5 seconds.
				int delayHour = totalSec/hourSec;
				int leftSec = totalSec - delayHour * hourSec;
				int delayMin = leftSec/60;
				int delaySec = leftSec - delayMin*60;
				addOneAlarm(notifyType,0, delayHour, delayMin, delaySec, subContent);
			}
			
		}else if (notifyType == Config.FIXED_NOTIFICATION) {
			//根据时分秒来定时
			String[] times = timeConfig.split(":");
			// Expects "H:M:S". Fewer than three parts throws ArrayIndexOutOfBoundsException, and a
			// non-numeric part throws NumberFormatException.
			int hour = Integer.parseInt(times[0]);
			int minutes = Integer.parseInt(times[1]);
			int second = Integer.parseInt(times[2]);
			
			// Cancelling days 0 to 14 for this hour makes a repeat call for the same hour replace
			// the old series. Series set for other hours stay scheduled.
			cancelAllLocalNotifications(notifyType,hour);
			
			// One alarm per day for COUNT_DAYS days starting today, all at the same clock time;
			// addOneAlarm leaves out today's once that time has passed.
			for(int i=0;i<COUNT_DAYS;i++){
				addOneAlarm(notifyType,i,hour,minutes,second,subContent);
			}
		}
	}
	private void addOneAlarm(int notifyType,int addDays, int hours, int minutes ,int seconds, String subContent){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.setTimeZone(TimeZone.getDefault());
		if(notifyType == Config.DELAY_NOTIFICATION){
			// Delay alarms are now plus an offset, and the caller always passes addDays 0. Fixed
			// alarms move the date forward and then overwrite the clock fields, keeping the
			// current milliseconds.
			calendar.add(Calendar.DATE, addDays);
			calendar.add(Calendar.HOUR_OF_DAY, hours);
			calendar.add(Calendar.MINUTE, minutes);
			calendar.add(Calendar.SECOND, seconds);
		}else if(notifyType == Config.FIXED_NOTIFICATION){
			calendar.add(Calendar.DATE, addDays);
			calendar.set(Calendar.HOUR_OF_DAY, hours);
			calendar.set(Calendar.MINUTE, minutes);
			calendar.set(Calendar.SECOND, seconds);
			// A time already past would fire at once.
			if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
				return;
			}
		}
		//设置通知内容
		int requestCode = getPendingRequestCode(notifyType, addDays, hours);
		Intent intent = new Intent(NOTIFICATION_ACTION);
		intent.putExtra("content", subContent);
		intent.putExtra("requestCode", requestCode);
		// FLAG_UPDATE_CURRENT puts this call's content into an existing PendingIntent with the
		// same code, and setting an alarm with that same PendingIntent replaces its earlier time.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = mActivity.getAlarmService();
		//计时器
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}
	
	public void cancelAllLocalNotifications(int notifyType,int hour){
		Log.d(Config.TAG, "delAlarm delAlarm delAlarm");
    	for(int i=0;i<COUNT_DAYS;i++){
    		// This intent carries no extras, yet it still matches the scheduled PendingIntents,
    		// because PendingIntent identity ignores extras.
    		Intent intent = new Intent(NOTIFICATION_ACTION);
    		int  requestCode = getPendingRequestCode(notifyType,i,hour) ;
    		PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = mActivity.getAlarmService();
			alarmManager.cancel(pendingIntent);
		}
	}
	
	private int getPendingRequestCode(int notifyType,int addDays, int hours){
		// Example: fixed kind 2, day 3, hour 21 gives 20321. Days below 15 and hours 0 to 23 keep
		// the fields from overlapping.
		return notifyType * 10000 + addDays * 100 + hours;
	}
}
