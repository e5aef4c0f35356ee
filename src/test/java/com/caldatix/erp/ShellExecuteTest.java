/*
 * Robolectric tests that launch the ShellExecute activity and check that getInstance returns it,
 * and that Executer returns a command's standard output, or an empty string when the program
 * cannot be started.
 */
package com.caldatix.erp;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** ShellExecute runs the command it is given and returns its standard output. */
@RunWith(RobolectricTestRunner.class)
public class ShellExecuteTest {
    @Test(timeout = 20000)
    public void executerReturnsTheCommandsOutput() {
        ShellExecute shell = Robolectric.buildActivity(ShellExecute.class).setup().get();
        assertSame(shell, ShellExecute.getInstance());
        assertEquals("one two\n", shell.Executer("echo one two"));
        assertEquals("a\nb\n", shell.Executer(" printf  %s\\n a b"));
        // The output is 63,894 digits, 13,999 commas and a newline, 77,894 bytes in all, which is
        // more than a 64 KiB pipe buffer holds.
        assertTrue("more than a pipe holds", shell.Executer("seq -s , 14000").endsWith(",13999,14000\n"));
    }

    @Test
    public void commandThatCannotRunGivesNothing() {
        ShellExecute shell = Robolectric.buildActivity(ShellExecute.class).setup().get();
        assertEquals("", shell.Executer("no-such-program"));
        shell.Test();
        assertEquals("", ShadowLog.getLogsForTag("Output ").get(0).msg);
    }
}
