/*
 * Bridges Android Bluetooth to Unity: each status, found device name, received text and state
 * change goes to Unity as a string through UnitySendMessage, aimed at the object and method set by
 * setCallbackName. An instance holds the adapter, the device list from the last scan and at most
 * one server, client or connection worker, because each start first cancels the others. The server
 * and client workers block on their own threads, and on success they hand the socket to
 * manageConnection, which starts a connection thread that reads and writes UTF-8 text. Both socket
 * types use the uuid from setUUID, so it is set first, and startDiscovery fills the list whose
 * index startConnectionAsClient takes. Replies to the enable and discoverable requests arrive
 * through DrataTecActivity.
 */
package com.dratatec.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public final class BluetoothHelper {
    /**
     * TAG serves as the log tag and also as the service record name the server listens under.
     */
    private static final String TAG = "BtPlugin";
    /**
     * Text is encoded as UTF-8 both when sending and when decoding received bytes.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Request codes matched in DrataTecActivity.onActivityResult.
     */
    public static final int REQUEST_ENABLE = 1234;
    public static final int REQUEST_DISCOVERABLE = 5678;
    /**
     * The status strings below travel on the same callback as device names and received text, so
     * Unity tells them apart only by their content.
     */
    public static final String BLUETOOTH_ENABLED = "enabled";
    public static final String BLUETOOTH_DISABLED = "disabled";
    public static final String DISCOVERABLE_SUCCESS = "discoverable_success";
    public static final String DISCOVERABLE_FAILED = "discoverable_failed";
    public static final String CONNECTION_SUCCESS = "connected";
    public static final String CONNECTION_FAILED = "not_connected";
    public static final String DISCONNECTED = "disconnected";
    public static final String DISCOVERY_FINISHED = "discovery_finished";

    /**
     * Static, so they are shared by every instance and by DrataTecActivity.
     */
    private static String callbackObjectName = "Main Camera";
    private static String callbackMethodName = "OnMessage";

    /**
     * The names are static, so a change also redirects messages sent by threads that are already
     * running.
     */
    public static void setCallbackName(String messageObjectName, String messageMethodName) {
        callbackObjectName = messageObjectName;
        callbackMethodName = messageMethodName;
    }

    public static String getCallbackObjectName() {
        return callbackObjectName;
    }

    public static String getCallbackMethodName() {
        return callbackMethodName;
    }

    /**
     * This is null on a device without Bluetooth, which isSupported reports; the other methods
     * call it directly and so expect isSupported to have returned true.
     */
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Filled by startDiscovery, bonded devices first and found devices after them; Unity picks a
     * connection target by its index here.
     */
    private ArrayList<BluetoothDevice> scannedDeviceList = new ArrayList<BluetoothDevice>();
    /**
     * Non-null only while a receiver is registered with the activity. scanDeviceReceiver keeps the
     * same object so it is built once and reused by every scan.
     */
    private BroadcastReceiver discoveryReceiver;
    private BroadcastReceiver scanDeviceReceiver;
    private UUID uuid;
    /**
     * Each worker field is cleared by that worker's own cancel, or just before it hands its socket
     * over.
     */
    private OSSBluetoothServer serverThread;
    private OSSBluetoothClient clientThread;
    private OSSConnectionThread connectionThread;

    // Cek apakah device mendukung teknologi bluetooth
    public boolean isSupported() {
        if (adapter == null) {
            return false;
        }

        return true;
    }

    // Cek apakah device sudah menyalakan teknologi bluetooth
    public boolean isEnabled() {
        return adapter.isEnabled();
    }

    // Cek apakah device sudah discoverable
    public boolean isDiscoverable() {
        // Only SCAN_MODE_CONNECTABLE_DISCOVERABLE counts; connectable-only or no scan mode give
        // false.
        if (adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            return true;
        }
        return false;
    }

    // Set UUID menggunakan most significant bit dan least significant bit
    public void setUUID(String msb, String lsb) {
        // Each half is parsed as hex, and longValue keeps its low 64 bits. For example,
        // "8000000000000000" becomes Long.MIN_VALUE with the same bit pattern, while digits beyond
        // the sixteenth are dropped.
        uuid = new UUID(new BigInteger(msb, 16).longValue(),
                new BigInteger(lsb, 16).longValue());
    }

    // Set UUID menggunakan String uuid
    public void setUUID(String uuid) {
        // fromString expects the 8-4-4-4-12 hex form and throws IllegalArgumentException for
        // anything else.
        this.uuid = UUID.fromString(uuid);
    }

    // Request untuk enable Bluetooth (show notifikasi dari Android)
    public void enableBluetooth() {
        Activity activity = UnityPlayer.currentActivity;
        // If Bluetooth is already on, the reply is sent at once. Otherwise it arrives later
        // through DrataTecActivity.
        if (!adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE);
        } else {
            UnityPlayer.UnitySendMessage(
                    BluetoothHelper.getCallbackObjectName(),
                    BluetoothHelper.getCallbackMethodName(),
                    BluetoothHelper.BLUETOOTH_ENABLED
            );
        }
    }

    // Disable Bluetooth secara otomatis
    public void disableBluetooth() {
        if (adapter.isEnabled()) {
            // This turns Bluetooth off without asking the user, and no message is sent to Unity.
            adapter.disable();
        }
    }

    // Start bluetooth discovery untuk melihat daftar device
    public void startDiscovery() {
        final Activity activity = UnityPlayer.currentActivity;
        // Unregistering the previous receiver and cancelling a running scan first means the
        // receiver is never registered twice.
        stopDiscovery();

        if (scannedDeviceList.size() > 0) {
            scannedDeviceList.clear();
        }

        // The list starts with bonded devices, and found devices are appended after them. Both
        // are reported to Unity in this order, so the index passed to startConnectionAsClient is
        // a device's position among the names Unity got. A bonded device that is also found
        // appears twice.
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                scannedDeviceList.add(device);
                UnityPlayer.UnitySendMessage(callbackObjectName,
                        callbackMethodName, device.getName());
            }
        }

        if (scanDeviceReceiver == null) {
            scanDeviceReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                        BluetoothDevice device = intent
                                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        scannedDeviceList.add(device);
                        UnityPlayer.UnitySendMessage(callbackObjectName,
                                callbackMethodName, device.getName());
                        Log.d(TAG, "Device found: " + device.getName());
                    } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                        // When the scan ends, the receiver unregisters itself, so no more devices
                        // are added until startDiscovery runs again.
                        stopDiscovery();
                        UnityPlayer.UnitySendMessage(callbackObjectName,
                                callbackMethodName, DISCOVERY_FINISHED);
                    }
                }
            };
        }
        discoveryReceiver = scanDeviceReceiver;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        activity.registerReceiver(discoveryReceiver, filter);
        // The call returns at once, and results arrive later through the receiver registered
        // above.
        adapter.startDiscovery();
    }

    // Stop dan set receiver ke null
    public void stopDiscovery() {
        if (discoveryReceiver != null) {
            Activity activity = UnityPlayer.currentActivity;
            // Unregistering goes through the current activity, which has to be the same activity
            // that registered the receiver.
            activity.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
        }

        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    // Start discoverable process dengan default durasi 5 menit.
    public void startDiscoverable() {
        Activity activity = UnityPlayer.currentActivity;
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // 300 seconds, five minutes; the user may still refuse the request.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        activity.startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE);
    }

    // Start connection as a server
    public void startConnectionAsServer() {
        cancelConnection();
        serverThread = new OSSBluetoothServer();
        serverThread.start();
    }

    // Start connection as a client
    public void startConnectionAsClient(int index) {
        cancelConnection();
        // The index counts over the names sent to Unity during the last scan; an index out of
        // range throws IndexOutOfBoundsException on the caller's thread.
        clientThread = new OSSBluetoothClient(scannedDeviceList.get(index));
        clientThread.start();
    }

    // Send message to connected device
    public void sendMessage(String msg) {
        // Without a live connection the message is dropped and Unity gets no notice.
        if (connectionThread != null) {
            connectionThread.send(msg);
        }
    }

    // Cancel running connection (as server, as client, and sending/receiving data)
    public void cancelConnection() {
        if (serverThread != null) {
            serverThread.cancel();
            serverThread = null;
        }

        if (clientThread != null) {
            clientThread.cancel();
            clientThread = null;
        }

        if (connectionThread != null) {
            connectionThread.cancel();
            connectionThread = null;
        }
    }

    // Close the socket (server, client, or connection thread)
    private void close(Closeable socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Manage connection between two devices
    private void manageConnection(BluetoothSocket socket) {
        // The calling worker clears its own field before this call, so cancelConnection here stops
        // only the other workers and leaves the new socket open.
        cancelConnection();
        connectionThread = new OSSConnectionThread(socket);
        connectionThread.start();
        // Unity is told of the link only after the reading thread has started.
        UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, CONNECTION_SUCCESS);
    }

    //////////////////////////////////////////
    // Bluetooth Server Thread
    //////////////////////////////////////////

    private class OSSBluetoothServer implements Runnable {
        /**
         * Null when listening failed in the constructor; run then reports CONNECTION_FAILED.
         */
        private final BluetoothServerSocket serverSocket;
        private boolean running = true;

        public OSSBluetoothServer() {
            BluetoothServerSocket tempSocket = null;

            try {
                tempSocket = adapter.listenUsingRfcommWithServiceRecord(TAG, uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = tempSocket;
        }

        public void start() {
            new Thread(this).start();
        }

        @Override
        public void run() {
            BluetoothSocket socket = null;
            // running tells apart a cancel from a real failure. Closing the socket in cancel makes
            // accept throw with running false, so no failure is reported. A failed listen is
            // reported like a failed accept.
            try {
                if (serverSocket == null) {
                    throw new IOException("Listening failed");
                }
                // This blocks until one client connects; only that one is accepted before the
                // server socket is closed below.
                socket = serverSocket.accept();
                if (socket == null) {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (running) {
                    cancel();
                    UnityPlayer.UnitySendMessage(callbackObjectName,
                            callbackMethodName, CONNECTION_FAILED);
                }
                return;
            }

            // Clearing running and serverThread before the handover keeps manageConnection's
            // cancelConnection from closing this accepted socket.
            running = false;
            serverThread = null;
            manageConnection(socket);
            // Closing the listening socket stops further clients from connecting, while the
            // accepted socket stays open.
            close(serverSocket);
        }

        public void cancel() {
            running = false;
            serverThread = null;
            close(serverSocket);
        }
    }

    //////////////////////////////////////////
    // Bluetooth Client Thread
    //////////////////////////////////////////

    private class OSSBluetoothClient implements Runnable {
        private BluetoothSocket clientSocket;
        private BluetoothDevice device;
        private boolean running = true;

        public OSSBluetoothClient(BluetoothDevice device) {
            this.device = device;

            BluetoothSocket tempSocket = null;
            try {
                // The socket looks up the remote service by uuid when connecting.
                tempSocket = device.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }

            clientSocket = tempSocket;
        }

        public void start() {
            new Thread(this).start();
        }

        @Override
        public void run() {
            // Besides cancelling the scan, this unregisters the scan receiver, so devices found
            // later no longer change scannedDeviceList.
            stopDiscovery();

            try {
                // A socket that could not be created fails like a failed connect.
                if (clientSocket == null) {
                    throw new IOException("Creating the socket failed");
                }
                // connect blocks until it links or fails; cancel closes the socket, which makes
                // connect throw while running is false.
                clientSocket.connect();
            } catch (IOException e) {
                e.printStackTrace();
                // The fallback is tried only when the failure was not caused by cancel.
                if (running) {
                    // Fall back to the hidden createRfcommSocket(int) on channel 1
                    try {
                        Class<?> clazz = device.getClass();
                        Class<?>[] params = new Class<?>[] {int.class};
                        Method createRfcommSocket = clazz.getMethod("createRfcommSocket", params);
                        close(clientSocket);
                        // The hidden method connects on RFCOMM channel 1 without using the uuid. A
                        // reflection error or a second connect failure lands in the catch below.
                        clientSocket = (BluetoothSocket) createRfcommSocket.invoke(device, 1);
                        clientSocket.connect();
                        // This is the same handover order as in the server: clear the field and
                        // running first, so the socket survives cancelConnection.
                        clientThread = null;
                        running = false;
                        manageConnection(clientSocket);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        if (running) {
                            cancel();
                            UnityPlayer.UnitySendMessage(callbackObjectName,
                                    callbackMethodName, CONNECTION_FAILED);
                        }
                    }
                }
                return;
            }

            clientThread = null;
            running = false;
            manageConnection(clientSocket);
        }

        public void cancel() {
            running = false;
            clientThread = null;
            close(clientSocket);
        }
    }

    //////////////////////////////////////////
    // Bluetooth Connection Thread
    //////////////////////////////////////////

    private class OSSConnectionThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream in;
        private final OutputStream out;
        private boolean running = true;

        public OSSConnectionThread(BluetoothSocket socket) {
            this.socket = socket;

            InputStream tempIn = null;
            OutputStream tempOut = null;

            try {
                tempIn = socket.getInputStream();
                tempOut = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            in = tempIn;
            out = tempOut;
        }

        @Override
        public void run() {
            // Each successful read becomes one Unity message, so one send may arrive split over
            // several messages and quick sends may arrive merged; reads take up to 8192 bytes at a
            // time.
            byte[] buffer = new byte[8192];
            int length;

            while (running) {
                length = 0;

                try {
                    // read blocks until data arrives. It returns -1 at end of stream, and an
                    // IOException leaves length at 0; both cases end the connection below.
                    length = in.read(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (length > 0) {
                    String msg = new String(buffer, 0, length, UTF_8);
                    UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, msg);
                } else {
                    // After cancel, running is false, so a close started locally is not reported
                    // as DISCONNECTED and the loop ends.
                    if (running) {
                        cancel();
                        UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, DISCONNECTED);
                    }
                }
            }
        }

        public void send(String msg) {
            // The write runs on the caller's thread and may block it; a write error is only
            // printed.
            byte[] byteArray = msg.getBytes(UTF_8);

            try {
                out.write(byteArray);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void cancel() {
            running = false;
            // Closing the socket unblocks a pending read in run, which then sees running false and
            // stops.
            connectionThread = null;
            close(socket);
        }
    }

}
