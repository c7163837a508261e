/*
 * Installs a process-wide handler for uncaught exceptions. On a crash it schedules DebugActivity
 * through AlarmManager about one second later, passing the stack trace as an extra, and then kills
 * its own process.
 */
package com.talvoro.aibotpro;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import unnamed.StringDecoder;

public class SketchApplication extends Application {
	private Thread.UncaughtExceptionHandler defaultHandler;
	@Override
	public void onCreate() {
		// The previous default handler is kept before being replaced.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable exception) {
				Intent intent = new Intent(getApplicationContext(), DebugActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra(StringDecoder.decode(""), Log.getStackTraceString(exception));
				
				// FLAG_ONE_SHOT lets the pending intent fire only once.
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 11111, intent, PendingIntent.FLAG_ONE_SHOT);
				AlarmManager alarmManager = (AlarmManager) getSystemService(StringDecoder.decode(""));
				// The alarm goes off 1000 ms after the crash and wakes the device if needed.
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, android.os.SystemClock.elapsedRealtime() + 1_000, pendingIntent);
				
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
				
				defaultHandler.uncaughtException(thread, exception);
			}
		});
		super.onCreate();
	}
}
