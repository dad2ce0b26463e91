/*
 * Exercises BluetoothHelper against Robolectric's Bluetooth shadows, checking each result that it
 * reports to Unity. UnityPlayer.UnitySendMessage writes "object.method(message)" under the log tag
 * "Unity", so unityHas checks for a result by matching that line, and unityGot polls for it when
 * the result comes from the helper's own threads. Discovery lists bonded devices first and then
 * found ones, and the client connects by list index, so listBondedDevice must run before
 * startConnectionAsClient(0). Private threads and sockets are reached by reflection through
 * field().
 */
package com.dratatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest {
    private Activity activity;
    private BluetoothAdapter adapter;
    private BluetoothHelper helper;

    @Before
    public void startActivity() {
        // The callback target is static and resultsGoToTheCallbackObjectAndMethodSet changes it,
        // so it is reset before each test.
        BluetoothHelper.setCallbackName("Main Camera", "OnMessage");
        activity = Robolectric.buildActivity(DrataTecActivity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        helper = new BluetoothHelper();
    }

    /** Whether Unity has got the message at the current callback object and method. */
    private static boolean unityHas(String message) {
        // Built in the same format as the line UnityPlayer.UnitySendMessage logs.
        String line = BluetoothHelper.getCallbackObjectName() + "."
                + BluetoothHelper.getCallbackMethodName() + "(" + message + ")";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.equals(line)) {
                return true;
            }
        }
        return false;
    }

    /** Waits at most 5 s for Unity to get the message from the plug-in's threads. */
    private static boolean unityGot(String message) throws InterruptedException {
        // The condition is checked before each 10 ms sleep, so a message already logged returns at
        // once; past the 5 s deadline it gives false instead of hanging the test.
        for (long end = System.currentTimeMillis() + 5000; !unityHas(message); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the owner's exact class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // sendBroadcast only queues the intent; idling the main looper hands it to the registered
        // receivers before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lists one bonded device at index 0 and returns it. */
    private BluetoothDevice listBondedDevice() {
        BluetoothDevice bonded = device("00:11:22:33:44:55", "Bonded");
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        helper.startDiscovery();
        return bonded;
    }

    /** Connects as a client to the bonded device and returns the socket the plug-in then uses. */
    private BluetoothSocket connectClient() throws Exception {
        // The socket is created before connecting so the test holds it and can feed and read its
        // streams.
        BluetoothSocket socket = listBondedDevice().createRfcommSocketToServiceRecord(null);
        helper.startConnectionAsClient(0);
        assertTrue(unityGot(BluetoothHelper.CONNECTION_SUCCESS));
        return socket;
    }

    @Test
    public void launcherStartsDrataTecActivityWhichSetsCurrentActivity() {
        assertSame(activity, UnityPlayer.currentActivity);
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.dratatec");
        assertEquals(DrataTecActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void resultsGoToTheCallbackObjectAndMethodSet() throws Exception {
        BluetoothHelper.setCallbackName("Radar", "OnBluetooth");
        shadowOf(adapter).setEnabled(true);
        helper.enableBluetooth();
        // With the adapter already on, enableBluetooth reports "enabled" at once without asking
        // the user, so it is the first Unity log line.
        assertEquals("Radar.OnBluetooth(enabled)", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void reportsState() {
        assertTrue(helper.isSupported());
        assertFalse(helper.isEnabled());
        shadowOf(adapter).setEnabled(true);
        assertTrue(helper.isEnabled());
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        assertFalse(helper.isDiscoverable());
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        assertTrue(helper.isDiscoverable());
        // The unsupported state is checked on a newly built helper.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(new BluetoothHelper().isSupported());
    }

    @Test
    public void enableRequestAnsweredOkOrCanceled() throws Exception {
        helper.enableBluetooth();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The request code is how the activity result is routed back to the helper.
        assertEquals(BluetoothHelper.REQUEST_ENABLE, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(unityHas(BluetoothHelper.BLUETOOTH_ENABLED));

        helper.enableBluetooth();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(unityHas(BluetoothHelper.BLUETOOTH_DISABLED));
    }

    @Test
    public void disableTurnsTheAdapterOff() {
        shadowOf(adapter).setEnabled(true);
        helper.disableBluetooth();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void discoveryReportsBondedThenFoundDevicesAndUnregistersWhenFinished() throws Exception {
        int receivers = shadowOf(activity.getApplication()).getRegisteredReceivers().size();
        listBondedDevice();
        ShadowLog.clear();
        helper.startDiscovery();
        // listBondedDevice has already started discovery once, yet after this second start only
        // one extra receiver is registered.
        assertEquals(receivers + 1, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
        assertTrue(adapter.isDiscovering());

        BluetoothDevice phone = device("66:77:88:99:AA:BB", "Phone");
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        // Unity connects to a device by its position among the names it got.
        assertEquals("Main Camera.OnMessage(Phone)", ShadowLog.getLogsForTag("Unity").get(1).msg);
        // The found device is appended after the bonded one, so its index 1 matches the order of
        // the names Unity got.
        assertSame(phone, ((List<?>) field(helper, "scannedDeviceList")).get(1));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(unityHas(BluetoothHelper.DISCOVERY_FINISHED));
        // When discovery finishes, its receiver is unregistered, bringing the count back to where
        // it was before.
        assertEquals(receivers, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void discoverableRequestAnsweredWithDurationOrCanceled() throws Exception {
        helper.startDiscoverable();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(300, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        assertEquals(BluetoothHelper.REQUEST_DISCOVERABLE, request.requestCode);
        // The discoverable request answers with the granted duration in seconds as its result
        // code, here 300, which counts as success; RESULT_CANCELED below counts as failure.
        shadowOf(activity).receiveResult(request.intent, 300, null);
        assertTrue(unityHas(BluetoothHelper.DISCOVERABLE_SUCCESS));

        helper.startDiscoverable();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(unityHas(BluetoothHelper.DISCOVERABLE_FAILED));
    }

    @Test
    public void setUuidFromHexHalvesOrText() throws Exception {
        helper.setUUID("1234", "ffffffffffffffff");
        // The two strings are the high and low 64 bits in hex; all sixteen f's become -1, every
        // bit set.
        assertEquals(new UUID(0x1234L, -1L), field(helper, "uuid"));
        helper.setUUID("00001101-0000-1000-8000-00805f9b34fb");
        assertEquals(new UUID(0x0000110100001000L, 0x800000805f9b34fbL), field(helper, "uuid"));
    }

    @Test
    public void serverAcceptsOneClient() throws Exception {
        helper.setUUID("00001101-0000-1000-8000-00805f9b34fb");
        helper.startConnectionAsServer();
        BluetoothServerSocket serverSocket =
                (BluetoothServerSocket) field(field(helper, "serverThread"), "serverSocket");
        shadowOf(serverSocket).deviceConnected(device("00:11:22:33:44:55", "Client"));
        assertTrue(unityGot(BluetoothHelper.CONNECTION_SUCCESS));
    }

    @Test
    @Config(shadows = {BluetoothOffAdapter.class, BluetoothOffDevice.class})
    public void serverAndClientReportFailureWhenBluetoothIsOff() throws Exception {
        // The shadows on this test make listening and client socket creation throw, so both ways
        // of connecting fail.
        helper.startConnectionAsServer();
        assertTrue(unityGot(BluetoothHelper.CONNECTION_FAILED));
        // Clearing the log keeps the server's failure line from satisfying the client check below.
        ShadowLog.clear();
        listBondedDevice();
        helper.startConnectionAsClient(0);
        assertTrue(unityGot(BluetoothHelper.CONNECTION_FAILED));
    }

    /** With Bluetooth off, a device refuses to listen. */
    @Implements(BluetoothAdapter.class)
    public static class BluetoothOffAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
                throws IOException {
            throw new IOException("Bluetooth is off");
        }
    }

    /** With Bluetooth off, a device refuses to create a client socket. */
    @Implements(BluetoothDevice.class)
    public static class BluetoothOffDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            throw new IOException("Bluetooth is off");
        }
    }

    @Test
    public void clientConnectsToTheListedDevice() throws Exception {
        connectClient();
    }

    @Test
    public void clientFallsBackToChannelOneThenReportsFailure() throws Exception {
        // The pre-made socket is closed so the first connect attempt fails; with the adapter on,
        // the test still expects success, and with it off, failure.
        listBondedDevice().createRfcommSocketToServiceRecord(null).close();

        shadowOf(adapter).setEnabled(true);
        helper.startConnectionAsClient(0);
        assertTrue(unityGot(BluetoothHelper.CONNECTION_SUCCESS));

        shadowOf(adapter).setEnabled(false);
        helper.startConnectionAsClient(0);
        assertTrue(unityGot(BluetoothHelper.CONNECTION_FAILED));
    }

    @Test
    public void messagesGoBothWaysUntilTheOtherSideCloses() throws Exception {
        BluetoothSocket socket = connectClient();
        PipedOutputStream otherSide = shadowOf(socket).getInputStreamFeeder();
        // Bytes written here arrive on the helper's input stream and are expected to reach Unity
        // decoded as UTF-8.
        otherSide.write("héllo".getBytes(StandardCharsets.UTF_8));
        assertTrue(unityGot("héllo"));

        helper.sendMessage("pöng");
        byte[] received = new byte[5];
        // "pöng" takes 5 bytes in UTF-8 because "ö" needs 2, so all 5 are read from the socket's
        // output.
        assertEquals(5, shadowOf(socket).getOutputStreamSink().read(received));
        assertEquals("pöng", new String(received, StandardCharsets.UTF_8));

        // Closing the remote end ends the read loop and makes the helper report DISCONNECTED.
        otherSide.close();
        assertTrue(unityGot(BluetoothHelper.DISCONNECTED));
    }

    @Test
    public void localCancelReportsNothing() throws Exception {
        BluetoothSocket socket = connectClient();
        // The thread is taken before cancelling so the test can still wait on it afterwards.
        Thread connection = (Thread) field(helper, "connectionThread");
        helper.cancelConnection();
        // Closing the feeder unblocks the thread's pending read so it can end.
        shadowOf(socket).getInputStreamFeeder().close();
        connection.join(5000);
        assertFalse(connection.isAlive());
        // A connection ended by cancelConnection exits without reporting DISCONNECTED to Unity.
        assertFalse(unityHas(BluetoothHelper.DISCONNECTED));
    }
}
