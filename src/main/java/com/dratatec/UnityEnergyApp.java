package com.dratatec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;

/**
 * Fired by the alarm set in startTimer. Each firing reloads the energy file, may add points,
 * and posts a notification only on the firing that fills the pool.
 */
public class UnityEnergyApp extends BroadcastReceiver {
	private static long lastIncrementTime = 0;
	private static int energyCount = 0;
	private static int maxPoolEnergy = 10;
	private static final String FILE_NAME = "e.dat";
	
	/**
	 * Starts a repeating timer that will trigger the desired broadcasted event at the desired interval in seconds.
	 */
	public static void startTimer(String unityClassName, int initialDelay, int interval, int id, String title, String message, String ticker, String iconName) {
		final Context context = UnityPlayer.currentActivity;
		
		Intent intent = new Intent(context, UnityEnergyApp.class);
		intent.putExtra("unityClass", unityClassName);
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("ticker", ticker);
		intent.putExtra("iconName", iconName);
		intent.putExtra("interval", interval);
		
		long initialInterval = 1000 * initialDelay;
		long repeatingInterval = 1000 * interval;
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// FLAG_CANCEL_CURRENT with request code id replaces any earlier alarm for the same id, so
		// calling again reschedules it instead of adding a second one.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + initialInterval, repeatingInterval, PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT));
	}
	
	public static void stopTimer(int id) {
		Context context = UnityPlayer.currentActivity;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        Intent notificationIntent = new Intent(context, UnityEnergyApp.class);
        // PendingIntent matching ignores extras, so an intent with no extras and the same id still
        // identifies the alarm made by startTimer.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(broadcast);
    }
	
	public static void saveEnergy(Context context, int count, long lastIncrementTime, int maxPool) {
		FileOutputStream fos = null;
		try {
			// Format is count#lastIncrementTime#maxPool, with time in seconds, e.g. "3#5000#10".
			String dumpString = String.valueOf(count) + "#" + lastIncrementTime + "#" + maxPool;
			fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			fos.write(dumpString.getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	public static void loadEnergy(Context context) {
		File file;
		try {
			file = new File(context.getFilesDir(), FILE_NAME);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = reader.readLine();
			reader.close();
			
			// A file with only two fields loads with pool 10. A missing, empty or cut file or bad
			// numbers reset count and time to 0 but keep the current maxPoolEnergy.
			String[] arr = line.split("#");
			energyCount = Integer.parseInt(arr[0]);
			lastIncrementTime = Long.parseLong(arr[1]);
			if (arr.length == 3) {
				maxPoolEnergy = Integer.parseInt(arr[2]);
			} else {
				maxPoolEnergy = 10;
			}
			
			return;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException | NullPointerException | ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		// Reached only when loading failed.
		energyCount = 0;
		lastIncrementTime = 0;
	}
	
	public static int getEnergy() {
		return energyCount;
	}
	
	public static long getLastIncrementTime() {
		return lastIncrementTime;
	}
	
	public static int getMaxPoolEnergy() {
		return maxPoolEnergy;
	}
	
	private void UpdateCount(Context context, int interval) {
		// A time of 0 means nothing has been saved yet, so this receiver never starts the clock on
		// its own.
		if (lastIncrementTime > 0) {
			long currTime = System.currentTimeMillis() / 1000;
			long diff = currTime - lastIncrementTime;
			// Adds one point for each whole interval passed, up to the pool, and keeps the time
			// left over. With interval 1200 and diff 3700 it adds 3 and the time moves on 3600 s.
			if (diff >= interval) {
				long points = diff / interval;
				if (energyCount < maxPoolEnergy) {
					energyCount = (int) Math.min(maxPoolEnergy, energyCount + points);
				}
				lastIncrementTime += points * interval;
				saveEnergy(context, energyCount, lastIncrementTime, maxPoolEnergy);
			}
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		loadEnergy(context);
		// Taken before UpdateCount so the check below fires only on the step from below full to
		// full.
		int prevEnergy = energyCount;
		
		//Get the interval for the repeating event (in seconds).
		int interval = intent.getIntExtra("interval", 20 * 60);
		
		UpdateCount(context, interval);
		
		if (prevEnergy < maxPoolEnergy && energyCount >= maxPoolEnergy) {
			int id = intent.getIntExtra("id", 0);
			String unityClassName = intent.getStringExtra("unityClass");
			String title = intent.getStringExtra("title");
			String message = intent.getStringExtra("message");
			String ticker = intent.getStringExtra("ticker");
			String iconName = intent.getStringExtra("iconName");
				
			if (unityClassName != null) {
				int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				// Sound only from 12:00 to 19:59 local time.
				boolean playSound = (hour >= 12 && hour <= 19);
					
				UnityNotificationManager.notify(context, unityClassName, id, title, message, ticker, iconName, playSound);
			}
		}
	}
}
