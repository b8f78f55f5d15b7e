/*
 * A started service that triggers ReceiverPositioningAlarm every 30 seconds through AlarmManager.
 * onCreate builds the broadcast PendingIntent, tagged with SENDER_SRV_POSITIONING. onStart and
 * onStartCommand each arm an inexact repeating alarm that fires first immediately. onDestroy
 * cancels the alarm and stops the receiver's location updates, so onCreate must run before any of
 * the other methods.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

public class SrvPositioning extends Service {

	/**
	 * 30 × 1000 = 30000 ms between alarms; inexact repeating alarms may be delivered later than
	 * this.
	 */
	public static final long INTERVALO_ALARMA = 30 * 1000;

	// Operadores alarma
	private AlarmManager alarmManagerPositioning;
	public PendingIntent pendingIntentPositioning;

	@Override
	public void onCreate() {
		super.onCreate();
		// Get the AlarmManager Service
		alarmManagerPositioning = (AlarmManager) getSystemService(ALARM_SERVICE);

		Intent intentToFire = new Intent(this, ReceiverPositioningAlarm.class);
		
		
		intentToFire.putExtra(ReceiverPositioningAlarm.COMMAND, ReceiverPositioningAlarm.SENDER_SRV_POSITIONING);
		// Request code 0 with no flags. Re-arming with this same PendingIntent replaces the alarm
		// already scheduled for it instead of adding a second one.
		pendingIntentPositioning = PendingIntent.getBroadcast(this, 0,
				intentToFire, 0);
		Log.i("SrvPositioning", "onCreate");

	}

	@Override
	public void onStart(Intent intent, int startId) {
		long interval = INTERVALO_ALARMA;
		// Elapsed time since boot, waking the device when the alarm fires.
		int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
		try {

			// Using the current elapsed time as the trigger makes the first broadcast happen right
			// away.
			long timetoRefresh = SystemClock.elapsedRealtime();

			alarmManagerPositioning.setInexactRepeating(alarmType,
					timetoRefresh, interval, pendingIntentPositioning);

			Log.i("SrvPositioning", "onStart " + interval);

		} catch (NumberFormatException e) {
			Toast.makeText(this,
					"error en servicio de localización: " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this,
					"error en servicio de localización: " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		long interval = INTERVALO_ALARMA;
		int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
		try {

			long timetoRefresh = SystemClock.elapsedRealtime();

			alarmManagerPositioning.setInexactRepeating(alarmType,
					timetoRefresh, interval, pendingIntentPositioning);

			Log.i("SrvPositioning", "onStart " + interval);

		} catch (NumberFormatException e) {
			Toast.makeText(this,
					"error en servicio de localización: " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this,
					"error en servicio de localización: " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
		// Asks the system to recreate the service after it is killed, which re-arms the alarm.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	@Override
	public void onDestroy() {

		// Cancels using the same PendingIntent that was used to arm the alarm, which is what
		// AlarmManager matches on.
		alarmManagerPositioning.cancel(pendingIntentPositioning);

		ReceiverPositioningAlarm.stopLocationListener();
	}

}
