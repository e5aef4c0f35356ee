/*
 * Robolectric tests of the BLE side of BluetoothActivity, with RobotPeer playing the controller:
 * scan results, connecting and subscribing, the one-at-a-time write queue, notifications turned to
 * hex for Unity, and disconnection. Each test launches a fresh activity with Bluetooth on and two
 * named devices. Write completions and notifications come from calling the app's GATT callback
 * directly, so each test decides when a write finishes.
 */
package com.caldatix.robotics2;

import static com.caldatix.robotics2.RobotPeer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The BLE link that Connect_To_Device makes to the robot's controller. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    private BluetoothAdapter adapter;
    private BluetoothActivity activity;
    private BluetoothDevice robot;
    private BluetoothDevice other;

    @Before
    public void launch() {
        adapter = adapterOn();
        activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        robot = device(adapter, "00:11:22:33:44:55", "Robot");
        other = device(adapter, "66:77:88:99:AA:BB", "Other");
    }

    /**
     * Scans, advertises the robot so it becomes result 0, connects to that index and lets the peer
     * accept; accept throws if Connect_To_Device opened no GATT.
     */
    private BluetoothGatt connectRobot() {
        activity.CallScan();
        advertise(adapter, robot, -50);
        activity.Connect_To_Device(0);
        return accept(robot);
    }

    @Test
    public void scanListsEachDeviceOnceWithItsNewestRssi() {
        activity.CallScan();
        advertise(adapter, robot, -50);
        advertise(adapter, other, -70);
        advertise(adapter, robot, -40);
        assertEquals(2, activity.Return_Results_Count());
        assertEquals("Robot", activity.Return_Name(0));
        assertEquals("00:11:22:33:44:55", activity.Return_Address(0));
        assertEquals(-40, activity.Return_Rssi(0));
        assertEquals("Other", activity.Return_Name(1));
        assertEquals(-70, activity.Return_Rssi(1));

        activity.stopScanning();
        activity.CallScan();
        assertEquals(0, activity.Return_Results_Count());
        advertise(adapter, other, -60);
        assertEquals("Other", activity.Return_Name(0));
    }

    @Test
    public void connectSubscribesToTheNotifyCharacteristic() {
        // Once connected, the last bytes the app wrote are the subscribe value
        // ENABLE_NOTIFICATION_VALUE, and the connecting dialog is closed, so the connect check
        // that follows must not ask Unity to rescan.
        BluetoothGatt gatt = connectRobot();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(activity.ReturnIfPaired());
        assertFalse("connecting dialog", ShadowDialog.getLatestDialog().isShowing());
        activity.CheckIfTryingToConnet();
        assertFalse(unityMessages().contains("BluetoothManger.ReScan: "));
    }

    @Test
    public void connectThatNeverSubscribesIsTornDown() {
        // The peer never accepts here, so the connecting dialog stays up until
        // CheckIfTryingToConnet closes it, closes the GATT and sends ReScan. The toast is posted
        // to the main looper, so the looper must be idled before it can be read.
        activity.CallScan();
        advertise(adapter, robot, -50);
        activity.Connect_To_Device(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        activity.CheckIfTryingToConnet();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(shadowOf(robot).getBluetoothGatts().get(0)).isClosed());
        assertTrue(unityMessages().contains("BluetoothManger.ReScan: "));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Cant connect please re-enable bluetooth on controller!", ShadowToast.getTextOfLatestToast());
    }

    /** Sends {1} and {2} while the peer has not yet completed the write of {1}. */
    private BluetoothGatt twoWritesWithTheFirstInFlight() {
        BluetoothGatt gatt = connectRobot();
        // While this empty callback is installed, any completion the shadow reports for {1} misses
        // the app, so {1} stays in flight and {2} has to queue.
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
        activity.SendCharacteristicBytes(new byte[] {1});
        shadowOf(gatt).setGattCallback(app);
        activity.SendCharacteristicBytes(new byte[] {2});
        return gatt;
    }

    /**
     * Plays the peer finishing the pending write on the WRITE characteristic with the given
     * status.
     */
    private static void completeWrite(BluetoothGatt gatt, int status) {
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, gatt.getService(SERVICE).getCharacteristic(WRITE), status);
    }

    @Test
    public void writesGoOutOneAtATimeInOrder() {
        BluetoothGatt gatt = twoWritesWithTheFirstInFlight();
        assertEquals("the second waits for the first", 1, activity.Return_Queue_Size());
        completeWrite(gatt, BluetoothGatt.GATT_SUCCESS);
        assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(0, activity.Return_Queue_Size());

        // Nothing is pending now, so {3} is written at once instead of being queued.
        activity.SendCharacteristicBytes(new byte[] {3});
        assertArrayEquals(new byte[] {3}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void failedWriteStopsTheQueue() {
        BluetoothGatt gatt = twoWritesWithTheFirstInFlight();
        // After a failed completion, {2} stays queued and {3} joins it behind, so the queue grows
        // from 1 to 2 and {2} never goes out.
        completeWrite(gatt, BluetoothGatt.GATT_FAILURE);
        assertEquals(1, activity.Return_Queue_Size());
        activity.SendCharacteristicBytes(new byte[] {3});
        assertEquals(2, activity.Return_Queue_Size());
        assertFalse(Arrays.equals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void writeTheGattRefusesDoesNotHoldUpTheNext() {
        BluetoothGatt gatt = connectRobot();
        // A write that the GATT refuses at once is not left in flight: {2} goes straight out and
        // nothing is queued.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        activity.SendCharacteristicBytes(new byte[] {1});
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        activity.SendCharacteristicBytes(new byte[] {2});
        assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(0, activity.Return_Queue_Size());
    }

    @Test
    public void notificationIsTheReplyInHex() {
        BluetoothGatt gatt = connectRobot();
        // ResetForNewCommand clears the reply and blocks the next command until a notification
        // arrives. Each byte becomes two uppercase hex digits, so 01 AB FF gives 01ABFF, and a
        // later notification of 0A is appended to the reply, giving 01ABFF0A.
        activity.ResetForNewCommand();
        assertFalse(activity.AllowNextCommand());
        RobotPeer.notify(gatt, new byte[] {0x01, (byte) 0xAB, (byte) 0xFF});
        assertEquals("01ABFF", activity.ReadNotificationString());
        assertTrue(unityMessages().contains("BluetoothManger.Get_Notifications: 01ABFF"));
        assertTrue(activity.AllowNextCommand());
        RobotPeer.notify(gatt, new byte[] {0x0A});
        assertEquals("01ABFF0A", activity.ReturnReadCharacteristic());

        activity.ResetForNewCommand();
        assertEquals("", activity.ReturnReadCharacteristic());
        assertFalse(activity.AllowNextCommand());
    }

    @Test
    public void disconnectClosesTheLinkAndEmptiesTheQueue() {
        // Disconnecting while {2} still waits closes the GATT, drops the queued write and clears
        // paired.
        BluetoothGatt gatt = twoWritesWithTheFirstInFlight();
        assertEquals("Robot", activity.GetNAME());
        activity.Disconnect();
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(0, activity.Return_Queue_Size());
        assertFalse(activity.ReturnIfPaired());
    }

    @Test
    public void linkDroppedByThePeerIsFlagged() {
        BluetoothGatt gatt = connectRobot();
        // A disconnect reported by the peer raises the flag, and SetIsDisconnected lowers it
        // again.
        shadowOf(gatt).notifyDisconnection(robot.getAddress());
        assertTrue(activity.ReturnIfDisconnected());
        activity.SetIsDisconnected();
        assertFalse(activity.ReturnIfDisconnected());
    }

    @Test
    public void printableTextAllowsOnlyTrailingNulPadding() {
        assertEquals("AB", BluetoothActivity.bytesToAsciiMaybe(new byte[] {0x41, 0x42, 0x00, 0x00}));
        assertNull(BluetoothActivity.bytesToAsciiMaybe(new byte[] {0x41, 0x00, 0x42}));
        assertNull(BluetoothActivity.bytesToAsciiMaybe(new byte[] {0x0A}));
        assertEquals("", BluetoothActivity.bytesToAsciiMaybe(new byte[0]));
    }
}
