/*
 * Robolectric tests of the toolchain steps that BluetoothActivity runs on worker threads:
 * unpacking the toolchain under the app's data folder, copying assets.zip, running six compile
 * commands in the bin folder, setting permissions and listing a folder to Unity. These tests use
 * the real files under /data/data on the machine running them, so launch deletes that folder first
 * and every test starts with nothing unpacked.
 */
package com.caldatix.robotics2;

import static com.caldatix.robotics2.RobotPeer.*;
import static org.junit.Assert.*;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/** The on-device toolchain under /data/data/<package>/, as on a device. */
@RunWith(RobolectricTestRunner.class)
public class ToolchainTest {
    private static final File HOME = new File("/data/data/com.caldatix.robotics2");
    private static final File ASSETS = new File(HOME, "assets");
    private static final File BIN = new File(ASSETS, "compilerArd/tools/avr/bin");
    private BluetoothActivity activity;

    @Before
    public void launch() throws IOException, InterruptedException {
        // waitFor makes the rm finish before the activity starts, so nothing from an earlier test
        // remains.
        new ProcessBuilder("rm", "-rf", HOME.getPath()).start().waitFor();
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
    }

    /**
     * Waits for an is-done message sent after this call, counted from the messages already logged,
     * and for the dialog to close, so a done from an earlier Show does not count.
     */
    private void showAndWait(String text) {
        int before = unityMessages().size();
        activity.Show(text);
        waitFor(() -> unityMessages().subList(before, unityMessages().size()).contains("BluetoothManger.Log_Message: is done")
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void firstRunUnpacksTheToolchainLayout() throws IOException {
        showAndWait("First run");
        assertEquals("First run", ShadowToast.getTextOfLatestToast());
        assertTrue(unityMessages().contains("BluetoothManger.Log_Message: First run"));
        assertTrue(unityMessages().contains("BluetoothManger.Log_Message: assets.zip"));
        assertTrue(BIN.isDirectory());
        assertTrue(new File(ASSETS, "compilerArd/tools/avr/libexec/gcc/avr/4.8").isDirectory());
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(BIN.toPath())));

        // A file written into the existing bin folder must survive a second Show, which reports
        // that the folder exists and leaves the file as written.
        File kept = new File(BIN, "kept");
        Files.write(kept.toPath(), "mine".getBytes());
        showAndWait("Again");
        assertTrue(unityMessages().contains("BluetoothManger.Log_Message: " + BIN.getPath() + " exists"));
        assertEquals("mine", new String(Files.readAllBytes(kept.toPath())));
    }

    @Test
    public void startFuncCopiesTheAssets() throws IOException {
        byte[] zip = Files.readAllBytes(new File("src/main/assets/assets.zip").toPath());
        File copy = new File(HOME, "assets.zip");
        activity.Start_Func();
        // The copy is compared only once its length matches the source, because it is written on
        // another thread.
        waitFor(() -> copy.length() == zip.length);
        assertArrayEquals(zip, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void compileRunsTheSixCommandsInOrderInTheBinFolder() throws IOException {
        assertTrue(BIN.mkdirs());
        // Each command copies the previous one's output, with step0 holding the environment of the
        // first cp. So step5 holds that environment only if all six commands ran in order with BIN
        // as the working folder.
        activity.Compile_Test("", new String[] {"cp /proc/self/environ step0", "cp step0 step1",
                "cp step1 step2", "cp step2 step3", "cp step3 step4", "cp step4 step5"});
        waitFor(activity::Return_Compiling_Done);
        assertTrue(new String(Files.readAllBytes(new File(BIN, "step5").toPath())).contains(
                "LD_LIBRARY_PATH=/data/data/com.caldatix.robotics2/assets/compilerArd/tools/avr/libexec/gcc/avr/4.8"));
    }

    @Test
    public void compileStopsAtACommandThatCannotStart() throws InterruptedException {
        assertTrue(BIN.mkdirs());
        // Setting done to true first means the final false shows that done was cleared, not merely
        // never set. The half second gives the third command the time it would need to appear.
        activity.Set_Compiling_Done(true);
        activity.Compile_Test("", new String[] {"touch first", "no-such-tool", "touch third", "touch 4", "touch 5", "touch 6"});
        waitFor(() -> new File(BIN, "first").exists());
        Thread.sleep(500);
        assertFalse(new File(BIN, "third").exists());
        assertFalse(activity.Return_Compiling_Done());
    }

    @Test
    public void listingReachesUnityAndPermissionsOpenTheAssets() throws IOException {
        assertTrue(BIN.mkdirs());
        // Assets starts closed to others, so rwxr-xr-x afterwards can only come from
        // Change_Permissions.
        Files.setPosixFilePermissions(ASSETS.toPath(), PosixFilePermissions.fromString("rwx------"));
        activity.Change_Permissions();
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(ASSETS.toPath())));

        Files.write(new File(BIN, "listed.txt").toPath(), new byte[0]);
        activity.Show_Contents_on_Path(BIN.getPath());
        String last = unityMessages().get(unityMessages().size() - 1);
        assertTrue(last.startsWith("BluetoothManger.Log_Message: ") && last.contains("listed.txt"));
    }
}
