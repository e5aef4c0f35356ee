/*
 * Test helpers that play the robot's controller through Robolectric's Bluetooth shadows. They turn
 * the adapter on, name devices, feed BLE advertisements to the app's scan callbacks, offer a UART
 * service on the GATT the app opened, and push notifications into the app's callback.
 * unityMessages reads back what UnityPlayer logged under the tag Unity, and waitFor idles the main
 * looper while background threads finish.
 */
package com.caldatix.robotics2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The robot's controller, played through Robolectric's Bluetooth shadows, and what Unity was sent. */
final class RobotPeer {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard client characteristic configuration descriptor, which the app writes to in
     * order to subscribe to NOTIFY.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private RobotPeer() {}

    /** Bluetooth on, and the connect permission that Android grants an app of targetSdk 28. */
    static BluetoothAdapter adapterOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Waits for the scan that CallScan starts on a background thread, then delivers one advertisement. */
    static void advertise(BluetoothAdapter adapter, BluetoothDevice device, int rssi) {
        // Every registered callback gets the result, with callback type 1 (ALL_MATCHES), no scan
        // record and timestamp 0.
        waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(1, new ScanResult(device, null, rssi, 0));
    }

    /** The Nordic UART service: write characteristic and notify characteristic with its descriptor. */
    static BluetoothGattService uartService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The descriptor gives the app's subscribe write a target; without it there is nothing to
        // write ENABLE_NOTIFICATION_VALUE to.
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    /** The link the app opened to the device: offers the UART service and accepts the connection. */
    static BluetoothGatt accept(BluetoothDevice device) {
        // Takes the first GATT the app opened to this device, and throws if it opened none.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service is added before the connection is reported, so any service discovery after
        // the connection finds it.
        shadowOf(gatt).addDiscoverableService(uartService());
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    static void notify(BluetoothGatt gatt, byte[] value) {
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        characteristic.setValue(value);
        // Calls the app's callback directly with the characteristic holding the new value, as the
        // peer's notification would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /** Every message sent to Unity so far, as "object.method: text". */
    static List<String> unityMessages() {
        // Builds a fresh list on each call from every log item under the tag, in the order they
        // were logged.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(item.msg);
        return messages;
    }

    /** Runs the main looper until the condition holds; worker threads post their dialogs there. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up with an AssertionError after 20 seconds. Each round idles the main looper so
        // that posted dialogs and toasts run, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // One more idle after the condition holds runs whatever was posted along with the last
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
