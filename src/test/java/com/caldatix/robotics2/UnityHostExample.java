/*
 * Runnable walkthrough that launches BluetoothActivity and ShellExecute under Robolectric and
 * calls them as Unity's scripts would: scan, connect to the robot, send a command, receive a
 * notification, disconnect and run a shell command. say prints any Unity messages not yet shown
 * before its own line, so the output reads in the order things happened.
 */
package com.caldatix.robotics2;

import static com.caldatix.robotics2.RobotPeer.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.caldatix.erp.ShellExecute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start: Android (Robolectric) launches the activities, then this plays what Unity's scripts do,
 * with the robot's controller played by Robolectric's Bluetooth shadows. It prints, and asserts nothing.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Index of the next Unity message that say has not yet printed.
     */
    private int printed;

    private void say(String what) {
        List<String> messages = unityMessages();
        for (; printed < messages.size(); printed++)
            System.out.println("  Unity got " + messages.get(printed));
        System.out.println(what);
    }

    @Test
    public void run() {
        BluetoothAdapter adapter = adapterOn();
        Robolectric.buildActivity(BluetoothActivity.class).setup();
        BluetoothActivity unity = (BluetoothActivity) BluetoothActivity.getInstance();
        say("getInstance() -> " + unity.getClass().getName());
        unity.SetLanguage(0);

        unity.CallScan();
        advertise(adapter, device(adapter, "00:11:22:33:44:55", "Robot"), -48);
        advertise(adapter, device(adapter, "66:77:88:99:AA:BB", "Lamp"), -71);
        unity.stopScanning();
        for (int i = 0; i < unity.Return_Results_Count(); i++)
            say("found " + i + ": " + unity.Return_Name(i) + " " + unity.Return_Address(i) + " rssi " + unity.Return_Rssi(i));

        unity.Connect_To_Device(0);
        // The robot is result 0 here because it advertised first.
        BluetoothGatt gatt = accept(adapter.getRemoteDevice("00:11:22:33:44:55"));
        say("connected to " + unity.GetNAME() + ", paired " + unity.ReturnIfPaired());

        // Clearing the reply first means the reply printed below holds only this notification,
        // 01ABFF.
        unity.ResetForNewCommand();
        unity.SendCharacteristicBytes(new byte[] {0x10, 0x20});
        say("sent 1020, the robot got " + java.util.Arrays.toString(org.robolectric.Shadows.shadowOf(gatt).getLatestWrittenBytes()));
        RobotPeer.notify(gatt, new byte[] {0x01, (byte) 0xAB, (byte) 0xFF});
        say("notification " + unity.ReadNotificationString() + ", reply " + unity.ReturnReadCharacteristic()
                + ", next command allowed " + unity.AllowNextCommand());

        unity.Disconnect();
        say("disconnected, paired " + unity.ReturnIfPaired());

        // ShellExecute is launched as a separate activity and reached through its own getInstance.
        Robolectric.buildActivity(ShellExecute.class).setup();
        ShellExecute shell = (ShellExecute) ShellExecute.getInstance();
        say("ShellExecute: echo hello -> " + shell.Executer("echo hello").trim());
    }
}
