/*
 * Exercises small helpers from the app's base package under Robolectric. It covers writing bytes
 * to a file through a path or an open stream, a millisecond timer driven by the shadow system
 * clock, and the external-storage and file-permission helpers. It also unpacks a zipped native
 * library from a raw resource into a folder, and checks a logging hub that routes messages and
 * events to named callbacks. Each test builds its inputs in a fresh JUnit temporary folder, so no
 * test sees another's files.
 */
package com.obranex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The helpers in com.obranex. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest
{
    /**
     * JUnit creates an empty folder before each test and deletes it afterwards; every file and
     * path below lives under it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void helpers_write_files_keep_time_find_storage_and_share_files() throws Exception
    {
        // The file name holds an apostrophe, so each helper below is run on a path containing a
        // quote character.
        File file = folder.newFile("it's.bin");
        byte[] data = {1, 2, 3, (byte) 0xFF};
        assertTrue(ByteOperations.write_to_file(data, file.getPath()));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The expected result {1,2,1,2,3,FF} shows that opening the file drops its earlier four
        // bytes. The count form then writes only data[0..1], and the plain form appends all four.
        BufferedOutputStream out = ByteOperations.open_file(file.getPath());
        assertTrue(ByteOperations.write_to_file(data, 2, out));
        assertTrue(ByteOperations.write_to_file(data, out));
        assertTrue(ByteOperations.close_file(out));
        assertArrayEquals(new byte[] {1, 2, 1, 2, 3, (byte) 0xFF}, Files.readAllBytes(file.toPath()));
        // The folder "no" does not exist, so writing reports false and opening answers null
        // instead of throwing.
        String missing = new File(folder.getRoot(), "no/such.bin").getPath();
        assertFalse(ByteOperations.write_to_file(data, missing));
        assertNull(ByteOperations.open_file(missing));

        Timekeeper clock = Timekeeper.start();
        // The shadow clock moves 250 ms without any real waiting, so the timer must read exactly
        // 250.
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        assertEquals(250, clock.get_ms_timestamp());

        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), Utils.getExternalLocation(true));
        assertTrue(Utils.isSecurityEnforce());

        // Starting from owner-only read and write makes the later "rw-rw-rw-" prove that group and
        // others gained both rights.
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
        assertTrue(SuperUserAction.make_file_all_rw(file.getPath()));
        assertEquals("rw-rw-rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
    }

    @Test
    public void native_libraries_unzip_into_their_folders_writable_by_the_owner_only() throws Exception
    {
        byte[] library = {0x7F, 'E', 'L', 'F'};
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the stream at the end of the try block writes the zip's central directory, so
        // the bytes are complete before anything reads them. The first entry is a bare directory,
        // the second the library inside it.
        try (ZipOutputStream out = new ZipOutputStream(zip))
        {
            out.putNextEntry(new ZipEntry("lib/"));
            out.putNextEntry(new ZipEntry("lib/libx.so"));
            out.write(library);
        }
        Resources app = RuntimeEnvironment.getApplication().getResources();
        // Any resource id yields the same zip, so the id passed to unzip(1) only has to reach
        // openRawResource.
        Resources raw = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration())
        {
            @Override
            public InputStream openRawResource(int id)
            {
                return new ByteArrayInputStream(zip.toByteArray());
            }
        };
        // The handler reads resources through this wrapper, so it receives the fake zip; the
        // second argument is the folder it unpacks into.
        new NativeLibHandler(new ContextWrapper(RuntimeEnvironment.getApplication())
        {
            @Override
            public Resources getResources()
            {
                return raw;
            }
        }, folder.getRoot().getPath()).unzip(1);
        Path so = folder.getRoot().toPath().resolve("lib/libx.so");
        assertArrayEquals(library, Files.readAllBytes(so));
        assertFalse(Files.getPosixFilePermissions(so).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void rosetta_stone_drops_disabled_levels_and_registers_a_name_once()
    {
        List<String> got = new ArrayList<>();
        // Each pass registers one log and one event callback named "probe". Because the final list
        // holds each line once, a second registration under the same name must not add a receiver.
        for (int i = 0; i < 2; i++)
        {
            RosettaStone.add_log_callback(new RosettaStone.log_callback()
            {
                public String get_callback_name()
                {
                    return "probe";
                }

                public void write_message(RosettaStone.log_level level, String message, String tag)
                {
                    got.add(level + " " + tag + " " + message);
                }
            });
            RosettaStone.add_event_callback(new RosettaStone.event_callback()
            {
                public String get_callback_name()
                {
                    return "probe";
                }

                public void write_event(String type, RosettaStone.LogEvent.EventParam... args)
                {
                    got.add(type + " " + args[0].key + "=" + args[0].value);
                }
            });
        }
        // Debug is not enabled at this point, so this message reaches no callback.
        RosettaStone.log(RosettaStone.log_level.debug, "tag", "dropped");
        RosettaStone.enable_log_level(RosettaStone.log_level.warn);
        RosettaStone.log(RosettaStone.log_level.warn, "tag", "kept");
        // The callback prints only the first parameter, as key=value.
        RosettaStone.logEvent("data_event", new RosettaStone.LogEvent.EventParam<>("width", 640));
        // The order of the list is the order in which the hub called the callbacks.
        assertEquals(List.of("warn tag kept", "data_event width=640"), got);
    }
}
