/*
 * Unity host activity that turns the results of the Bluetooth enable and discoverable requests
 * started by BluetoothHelper into status strings. These go to the callback object and method held
 * by BluetoothHelper, and every result, of any request code, is then passed on to the base
 * activity.
 */
package com.dratatec.android;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

public class DrataTecActivity extends UnityPlayerNativeActivity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("OWN GAMES ACTIVITY", "BERHASIL");
		if (requestCode == BluetoothHelper.REQUEST_ENABLE) {
			// Result codes other than RESULT_OK and RESULT_CANCELED send nothing for this request.
			if (resultCode == Activity.RESULT_OK) {
				UnityPlayer.UnitySendMessage(
						BluetoothHelper.getCallbackObjectName(),
						BluetoothHelper.getCallbackMethodName(),
						BluetoothHelper.BLUETOOTH_ENABLED
				);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				UnityPlayer.UnitySendMessage(
						BluetoothHelper.getCallbackObjectName(),
						BluetoothHelper.getCallbackMethodName(),
						BluetoothHelper.BLUETOOTH_DISABLED
				);
			}
		} else if (requestCode == BluetoothHelper.REQUEST_DISCOVERABLE) {
			// Any result except RESULT_CANCELED counts as success, because a granted discoverable
			// request returns its duration, such as 300, as the result code.
			if (resultCode == Activity.RESULT_CANCELED) {
				UnityPlayer.UnitySendMessage(
						BluetoothHelper.getCallbackObjectName(),
						BluetoothHelper.getCallbackMethodName(),
						BluetoothHelper.DISCOVERABLE_FAILED
				);
			} else {
				UnityPlayer.UnitySendMessage(
						BluetoothHelper.getCallbackObjectName(),
						BluetoothHelper.getCallbackMethodName(),
						BluetoothHelper.DISCOVERABLE_SUCCESS
				);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
