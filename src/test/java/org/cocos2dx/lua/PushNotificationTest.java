/*
 * Tests local notifications set through AppActivity's static methods, checking alarms on the
 * shadowed AlarmManager that getAlarmService returns. Type 2 takes a clock time as "HH:mm:ss" and
 * sets daily alarms from the next time that clock time comes round. Type 1 takes a delay in
 * seconds and sets one alarm, or none when the delay is empty or not a number. One test moves the
 * default time zone so the local hour is known, and @After restores it for the tests that follow.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private final AppActivity activity = Robolectric.setupActivity(AppActivity.class);
	private final ShadowAlarmManager alarms = shadowOf(activity.getAlarmService());
	/**
	 * Read at construction, before any test changes the default zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void fixedNotificationSetsDailyAlarmsFromTheNextClockTimeThatCancelClears() {
		// Local time between 12:00 and 13:00, so 20:30:15 is still to come today and 06:00:00 has passed.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset is 12 minus the UTC hour, so the local hour is always 12. For example, UTC 03
		// gives "GMT+09:00" and UTC 17 gives "GMT-05:00"; the offsets range from +12 to -11.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
		AppActivity.addPushNotification(2, "daily", "20:30:15");

		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(15, scheduled.size());
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 20);
		day.set(Calendar.MINUTE, 30);
		day.set(Calendar.SECOND, 15);
		for (int i = 0; i < 15; i++) {
			ScheduledAlarm alarm = scheduled.get(i);
			// Times are compared in whole seconds, so the milliseconds of the current time do not
			// matter.
			assertEquals(day.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
			// The request code is type*10000 + day*100 + hour; for example, day 3 at 20:00 gives
			// 20320. Cancelling with type 2 and hour 20 matches all of them.
			assertEquals(2 * 10000 + i * 100 + 20, shadowOf(alarm.operation).getRequestCode());
			day.add(Calendar.DATE, 1);
		}

		AppActivity.cancelAllLocalNotifications(2, 20);
		assertNull(alarms.peekNextScheduledAlarm());

		// At local noon 06:00 has already passed, so today is skipped. That leaves 14 alarms, the
		// first of them tomorrow.
		AppActivity.addPushNotification(2, "morning", "06:00:00");
		assertEquals(14, alarms.getScheduledAlarms().size());
		assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());
	}

	@Test
	public void delayedNotificationSetsOneAlarmAndAnEmptyDelayNone() {
		// An empty delay and the non-number "soon" both leave no alarm.
		AppActivity.addPushNotification(1, "", "");
		AppActivity.addPushNotification(1, "", "soon");
		assertNull(alarms.peekNextScheduledAlarm());

		long before = System.currentTimeMillis();
		AppActivity.addPushNotification(1, "later", "3725");
		long after = System.currentTimeMillis();

		assertEquals(1, alarms.getScheduledAlarms().size());
		long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
		// 3725 s is 1 h 2 min 5 s, so the trigger must fall 3,725,000 ms after a time between the
		// two clock reads.
		assertTrue(at >= before + 3725000 && at <= after + 3725000);
	}

	@Test
	public void firedAlarmNotifiesOnlyWhenTheGameIsInTheBackground() throws Exception {
		ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		AppActivity.addPushNotification(1, "come back", "60");
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();

		// While the activity is the running process in the foreground, firing the alarm posts no
		// notification.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notifications.getNotification(0));

		// Marking the process as background makes the same alarm post a notification. Its title is
		// app_name, its text is the subContent, and tapping it opens AppActivity.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
				activity.getPackageName(), 1, null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(background));
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		Notification notification = notifications.getNotification(0);
		assertEquals(activity.getString(com.ly.xmsl.R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("come back", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(AppActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
