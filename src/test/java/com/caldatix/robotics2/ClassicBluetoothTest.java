/*
 * Robolectric tests of BluetoothActivity's classic side: discovery driven by adapter and device
 * broadcasts, bonding, the second GATT link opened by address, and the language of the toasts.
 * Broadcasts are sent through the activity, and the main looper is then idled so its receivers
 * have run before each assertion.
 */
package com.caldatix.robotics2;

import static com.caldatix.robotics2.RobotPeer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Classic discovery, pairing and the second link, and the message language. */
@RunWith(RobolectricTestRunner.class)
public class ClassicBluetoothTest {
    private BluetoothAdapter adapter;
    private BluetoothActivity activity;
    private BluetoothDevice robot;

    @Before
    public void launch() {
        adapter = adapterOn();
        activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        robot = device(adapter, "00:11:22:33:44:55", "Robot");
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * EXTRA_RSSI is read as a short, so the value is put in as one.
     */
    private void found(BluetoothDevice device, short rssi) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
    }

    private void bond(int previous, int state) {
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, robot)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    /**
     * Starts discovery and reports the robot, making it found device 0 for the tests that pair or
     * connect by index.
     */
    private void discover() {
        activity.ScanDevices();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        found(robot, (short) -50);
    }

    @Test
    public void discoveryListsEachDeviceOnceAndFlagsTheFinish() {
        activity.ScanDevices();
        assertTrue("scanning dialog", ShadowDialog.getLatestDialog().isShowing());
        assertTrue(adapter.isDiscovering());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertTrue(activity.ReturnScanStarted());
        found(robot, (short) -50);
        found(device(adapter, "66:77:88:99:AA:BB", "Other"), (short) -70);
        found(robot, (short) -40);
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        assertTrue(activity.ReturnScanFinished());
        assertFalse(activity.ReturnScanStarted());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, activity.ReturnNumberFoundDevices());
        assertEquals("Robot", activity.ReturnNames(0));
        assertEquals("00:11:22:33:44:55", activity.ReturnAddresses(0));
        assertEquals(-50, activity.ReturnSignalFoundDevices(0));
        assertEquals("Other", activity.ReturnNames(1));
        assertEquals(-70, activity.ReturnSignalFoundDevices(1));
        assertEquals("Other", activity.ReturnName());
        assertEquals("66:77:88:99:AA:BB", activity.ReturnAddress());

        activity.StopScanDevices();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void discoveryWithNoDevicesSaysSo() {
        activity.ScanDevices();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(0, activity.ReturnNumberFoundDevices());
        assertEquals("No devices were found. Please enable Bluetooth on controller.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothOffIsReportedInTheSetLanguage() {
        // Language 0 gives the English toast and 1 gives the Portuguese one. The main looper is
        // idled because each toast is posted there.
        shadowOf(adapter).setEnabled(false);
        activity.SetLanguage(0);
        activity.ScanDevices();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bluetooth is disabled. Please enable bluetooth on your device and re-scan.",
                ShadowToast.getTextOfLatestToast());
        activity.SetLanguage(1);
        activity.ScanDevices();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("O Bluetooth est\u00e1 desabilitado. Por favor, habilite bluetooth em seu dispositivo e re-scan.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairingAsksAnUnbondedDeviceToBondAndTheBroadcastSetsPaired() {
        discover();
        shadowOf(robot).setCreatedBond(true);
        activity.PairToDevice(0);
        assertEquals(BluetoothDevice.BOND_BONDED, robot.getBondState());
        assertFalse(activity.ReturnIfPaired());

        bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertTrue(activity.ReturnIfPaired());
        bond(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
        assertFalse(activity.ReturnIfPaired());
        assertTrue(activity.ReturnIfDisconnected());
    }

    @Test
    public void aBondedDeviceCountsAsPaired() {
        discover();
        shadowOf(robot).setBondState(BluetoothDevice.BOND_BONDED);
        activity.PairToDevice(0);
        assertTrue(activity.ReturnIfPaired());
        activity.SetIsPaired();
        assertFalse(activity.ReturnIfPaired());
    }

    @Test
    public void secondLinkPairsOnDiscoveryAndPassesNotificationsOn() {
        discover();
        activity.ConnectToDevice("00:11:22:33:44:55");
        assertTrue("pairing dialog", ShadowDialog.getLatestDialog().isShowing());
        BluetoothGatt gatt = accept(robot);
        assertTrue(activity.ReturnIfPaired());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertTrue(activity.setCharacteristicNotification(SERVICE, NOTIFY, true));
        RobotPeer.notify(gatt, new byte[] {0x12, 0x34});
        assertTrue(activity.ReadNotificationStatus());
        assertTrue(unityMessages().contains("BluetoothManger.Get_Notifications: 1234"));
        activity.SetFalseNotification();
        assertFalse(activity.ReadNotificationStatus());

        activity.Unregister();
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(activity.ReturnIfPaired());
    }
}
