/*
 * Launch tests for BluetoothActivity. With location permission granted and Bluetooth on, it asks
 * nothing and getInstance returns it. With Bluetooth and the GPS provider off and no permission,
 * it requests that Bluetooth be enabled and shows the location and GPS dialogs.
 */
package com.caldatix.robotics2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Android launches the activity and Unity reaches it through getInstance(). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * True when a dialog that is still showing has the text as its title or message;
     * String.valueOf turns a null title into the text null.
     */
    private static boolean shows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ShadowAlertDialog alert = shadowOf((android.app.AlertDialog) dialog);
            if (dialog.isShowing() && (text.equals(String.valueOf(alert.getTitle())) || text.equals(String.valueOf(alert.getMessage()))))
                return true;
        }
        return false;
    }

    @Test
    public void launchWithEverythingOnAsksNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        RobotPeer.adapterOn();
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        assertSame(activity, BluetoothActivity.getInstance());
        // Nothing started for a result means Bluetooth was not asked to be enabled.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void launchAsksForBluetoothLocationPermissionAndGps() {
        // Location permission is not granted in this test, so the location dialog is expected as
        // well.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(shows("This app needs location access"));
        assertTrue(shows("Your GPS seems to be disabled, do you want to enable it?"));
    }
}
