/*
 * Checks app-wide behaviour on the shared PhoneTest fixture. It covers the crash reporter
 * installed as the default uncaught-exception handler, the "reset" flag that marks a run which did
 * not stop, settings falling back to bundled defaults, and the debug log file written under the
 * storage's Download folder.
 */
package com.obranex.dashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.acra.ErrorReporter;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The app around the camera: crash reports, crash recovery, the settings' defaults, the debug log file. */
public class AppTest extends PhoneTest
{
    @Test
    public void the_app_starts_acra()
    {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
    }

    @Test
    public void a_run_that_did_not_stop_resets_the_settings_at_the_next_start()
    {
        // A stored "reset" of true looks like a run that never stopped. At launch fullscreen goes
        // back to false while the resolution list is kept, and "reset" only turns false once every
        // activity has finished.
        pa.set("reset", "true");
        pa.set("fullscreen", "true");
        pa.set("resolution_width_0", "640");
        phone.launch(MainActivity.class);
        assertEquals("false", pa.get("fullscreen"));
        assertEquals("640", pa.get("resolution_width_0"));
        assertEquals("true", pa.get("reset"));
        phone.finish_all();
        assertEquals("false", pa.get("reset"));
    }

    @Test
    public void settings_fall_back_to_the_bundled_defaults()
    {
        // A plain get sees only stored values. get_failsafe prefers a stored value and otherwise
        // takes the bundled default, here "0", and gives null for unknown or null keys.
        assertNull(pa.get("resolution_amount"));
        assertEquals("0", pa.get_failsafe("resolution_amount"));
        pa.set("resolution_amount", "3");
        assertEquals("3", pa.get_failsafe("resolution_amount"));
        assertNull(pa.get_failsafe("no_such_key"));
        assertNull(pa.get_failsafe(null));
    }

    @Test
    public void debug_file_log_fills_when_enabled() throws Exception
    {
        pa.set("debug_filelog", "true");
        phone.launch(MainActivity.class);
        String log = new String(Files.readAllBytes(new File(sdcard.getRoot(), "Download/com.obranex.log.txt").toPath()));
        // The log line checked is an info entry tagged "resume" with the message "resume", written
        // while the activity resumes.
        assertTrue(log, log.contains(" | info | resume | resume"));
    }
}
