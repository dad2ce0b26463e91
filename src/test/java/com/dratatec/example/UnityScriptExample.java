/*
 * Plays, in order, the calls a game's C# scripts make into the plug-in after launch, printing each
 * call with its answer. Bluetooth gets its callback target first, then has its state queried, is
 * enabled through a request the test answers with RESULT_OK, and starts discovery. Energy is then
 * saved, loaded and put on a repeating timer through UnityEnergyApp.
 */
package com.dratatec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dratatec.UnityEnergyApp;
import com.dratatec.android.BluetoothHelper;
import com.dratatec.android.DrataTecActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android launches DrataTecActivity, then this plays the game's C# scripts, which call
 * the plug-in through AndroidJavaClass/AndroidJavaObject. Each UnitySendMessage shows as an
 * "I/Unity" log line. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample {
    /**
     * Prints a call next to what it returned, so the output reads as a script transcript.
     */
    private static void print(String call, Object answer) {
        System.out.println(call + " -> " + answer);
    }

    @Test
    public void run() {
        // Sends Robolectric's log to standard output, so the Unity lines appear between the
        // printed calls.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(DrataTecActivity.class).setup().get();
        print("Android started DrataTecActivity; UnityPlayer.currentActivity", UnityPlayer.currentActivity);

        // new AndroidJavaClass("com.dratatec.android.BluetoothHelper").CallStatic("setCallbackName", ...)
        BluetoothHelper.setCallbackName("BluetoothManager", "OnBluetoothMessage");
        // new AndroidJavaObject("com.dratatec.android.BluetoothHelper")
        BluetoothHelper bluetooth = new BluetoothHelper();
        print("isSupported", bluetooth.isSupported());
        print("isEnabled", bluetooth.isEnabled());
        print("isDiscoverable", bluetooth.isDiscoverable());
        bluetooth.enableBluetooth();
        print("enableBluetooth", "system request started");
        print("the user answers the system request", "RESULT_OK");
        // Answering the pending enable request delivers RESULT_OK to the activity, which reports
        // to the callback target set above.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        bluetooth.startDiscovery();
        print("startDiscovery", "started");

        // new AndroidJavaClass("com.dratatec.UnityEnergyApp").CallStatic(...)
        UnityEnergyApp.saveEnergy(activity, 3, System.currentTimeMillis() / 1000, 10);
        print("saveEnergy(3, now, 10)", "saved");
        UnityEnergyApp.loadEnergy(activity);
        // Prints 3, the count just saved.
        print("loadEnergy; getEnergy", UnityEnergyApp.getEnergy());
        // The timer uses the same 1200 s interval as the timer tests, and the notification it can
        // post opens DrataTecActivity.
        UnityEnergyApp.startTimer(DrataTecActivity.class.getName(), 1200, 1200, 1, "Energy full",
                "Come back and play", "Energy full", null);
        print("startTimer(every 1200 s)", "alarm scheduled");
    }
}
