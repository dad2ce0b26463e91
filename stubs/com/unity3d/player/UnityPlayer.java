// Stand-in for the Unity engine's UnityPlayer: only the members this plug-in calls. The real class
// comes with the Unity project; this one writes what Unity would get to Android's log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String objectName, String methodName, String message) {
		Log.i("Unity", objectName + "." + methodName + "(" + message + ")");
	}
}
