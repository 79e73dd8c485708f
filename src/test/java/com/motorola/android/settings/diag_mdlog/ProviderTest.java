/*
 * Exercises the provider through the application's ContentResolver, and NativeSettings directly,
 * against opts files that are removed around every test. values() and read() turn a query cursor
 * into a node-to-text map. nativeValues() builds the same kind of map from NativeSettings.getValue
 * for the five opts-backed nodes. Tests either write an opts line and compare what is read back,
 * or write through update and compare the opts file, the enable property and the log.
 */
package com.motorola.android.settings.diag_mdlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs the provider as Robolectric installs it from the manifest, against the device's own opts
 * paths, which the tests create and clean up.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * When this file is present it takes precedence over DEFAULT_OPTS, and updates write their
     * whole opts line here.
     */
    private static final File USER_OPTS = new File("/data/diag_mdlog/user3.opts");
    private static final File DEFAULT_OPTS = new File("/system/etc/diag_mdlog/default.opts");
    private static final Uri URI = Uri.parse("content://" + Provider.AUTHORITY);
    private static final String ENABLE_PROP = "persist.sys.diag_mdlog.on";

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Running both before and after starts every test with neither opts file and leaves none
     * behind. mkdirs is needed because Files.write fails when the folder is missing.
     */
    @Before
    @After
    public void resetOpts() {
        USER_OPTS.getParentFile().mkdirs();
        DEFAULT_OPTS.getParentFile().mkdirs();
        USER_OPTS.delete();
        DEFAULT_OPTS.delete();
    }

    private static void writeOpts(File file, String line) throws Exception {
        Files.write(file.toPath(), line.getBytes());
    }

    /** Each node's value as text, a blob's as its string. */
    private static Map<String, String> values(Cursor cursor) {
        // A TreeMap sorts by node name, so toString has a fixed order, with the root's empty name
        // first, shown as "=null".
        Map<String, String> values = new TreeMap<String, String>();
        while (cursor.moveToNext()) {
            values.put(cursor.getString(0), cursor.getType(5) == Cursor.FIELD_TYPE_BLOB
                    ? new String(cursor.getBlob(5)) : cursor.getString(5));
        }
        cursor.close();
        return values;
    }

    private Map<String, String> read() {
        return values(mResolver.query(URI, null, null, null, null));
    }

    /**
     * Bypasses the provider, so booleans show as true or false here, whereas a query reports them
     * as 1 or 0.
     */
    private static Map<String, String> nativeValues() {
        NativeSettings settings = new NativeSettings();
        Map<String, String> values = new TreeMap<String, String>();
        for (String node : new String[] {NodeKeys.CONFIG_FILE, NodeKeys.MAX_SIZE,
                NodeKeys.ROTATE_ENABLE, NodeKeys.ROTATE_NUM_FILES, NodeKeys.OPTIMIZED}) {
            Object value = settings.getValue(node);
            // config_file comes back as bytes and is turned into text; any other value goes
            // through toString.
            values.put(node, value instanceof byte[] ? new String((byte[]) value) : value.toString());
        }
        return values;
    }

    @Test
    public void publishesTheTree() {
        Cursor cursor = mResolver.query(URI, null, null, null, null);
        StringBuilder tree = new StringBuilder();
        while (cursor.moveToNext()) {
            tree.append(cursor.getString(0)).append(':').append(cursor.getString(1))
                    .append(':').append(cursor.getString(4)).append(' ');
        }
        cursor.close();
        // Rows come in creation order, root first, and only config_file has a MIME type.
        assertEquals(":root:null enable:boolean:null optimized:boolean:null "
                + "config_file:blob:inode/file max_size:integer:null rotate_enable:boolean:null "
                + "rotate_num_files:integer:null ", tree.toString());
    }

    @Test
    public void readsTheCurrentSettings() throws Exception {
        writeOpts(USER_OPTS, "--filemsm=/sdcard/x.cfg --size=120 --number=2 --optimized");
        SystemProperties.set(ENABLE_PROP, "1");
        // Worked example: --number=2 reads back as rotate_num_files=3 and turns rotate_enable on,
        // and a bare --optimized sets optimized, while enable follows the property rather than the
        // file.
        assertEquals("{=null, config_file=file:/sdcard/x.cfg, enable=1, max_size=120, optimized=1, "
                + "rotate_enable=1, rotate_num_files=3}", read().toString());
        // Appending a node name narrows the query to that one row.
        assertEquals("{max_size=120}",
                values(mResolver.query(Uri.withAppendedPath(URI, "max_size"), null, null, null,
                        null)).toString());
    }

    @Test
    public void changesSettings() throws Exception {
        ContentValues values = new ContentValues();
        values.put(NodeKeys.ENABLE, "true");
        values.put(NodeKeys.MAX_SIZE, 120);
        // update returns the number of keys it was given, here two.
        assertEquals(2, mResolver.update(URI, values, null, null));
        assertEquals("1", SystemProperties.get(ENABLE_PROP));
        // Only max_size changed, yet the whole line is written from current values, with
        // rotate_num_files 5 stored as --number=4.
        assertEquals("--filemsm=/system/etc/diag_mdlog/default.cfg --size=120 --number=4 ",
                new String(Files.readAllBytes(USER_OPTS.toPath())));
        assertEquals("120", read().get(NodeKeys.MAX_SIZE));
    }

    @Test
    public void optsComeFromUserFileThenDefaultFileThenBuiltIn() throws Exception {
        // With neither file present, these built-in values apply.
        assertEquals("{config_file=file:/system/etc/diag_mdlog/default.cfg, max_size=50, "
                + "optimized=false, rotate_enable=true, rotate_num_files=5}",
                nativeValues().toString());
        writeOpts(DEFAULT_OPTS, "--size=70");
        assertEquals("70", nativeValues().get(NodeKeys.MAX_SIZE));
        writeOpts(USER_OPTS, "--size=80");
        assertEquals("80", nativeValues().get(NodeKeys.MAX_SIZE));
        // An empty user file keeps the fallbacks rather than reading the default file.
        writeOpts(USER_OPTS, "");
        Map<String, String> values = nativeValues();
        // These fallbacks (Diag.cfg, 95, rotation off) differ from the no-file values checked
        // first.
        assertEquals("file:/sdcard/diag_logs/Diag.cfg", values.get(NodeKeys.CONFIG_FILE));
        assertEquals("95", values.get(NodeKeys.MAX_SIZE));
        assertEquals("false", values.get(NodeKeys.ROTATE_ENABLE));
    }

    @Test
    public void parsesOptTokens() throws Exception {
        // --size=0 falls back to 95, --number=3 gives 4 files, and --bogus is ignored.
        writeOpts(USER_OPTS, "--size=0 --number=3 --optimized --bogus");
        assertEquals("{config_file=file:/sdcard/diag_logs/Diag.cfg, max_size=95, optimized=true, "
                + "rotate_enable=true, rotate_num_files=4}", nativeValues().toString());
        // Rotation turns on even when --number's value isn't a number.
        writeOpts(USER_OPTS, "--size=abc --number=x");
        Map<String, String> values = nativeValues();
        assertEquals("95", values.get(NodeKeys.MAX_SIZE));
        assertEquals("true", values.get(NodeKeys.ROTATE_ENABLE));
    }

    @Test
    public void writesTheFullOptsLineBack() throws Exception {
        ContentValues values = new ContentValues();
        values.put(NodeKeys.CONFIG_FILE, "file:/sdcard/a.cfg");
        values.put(NodeKeys.ROTATE_NUM_FILES, 7);
        values.put(NodeKeys.OPTIMIZED, true);
        mResolver.update(URI, values, null, null);
        // rotate_num_files 7 is written as --number=6, and the file: prefix is dropped for
        // --filemsm.
        assertEquals("--filemsm=/sdcard/a.cfg --size=50 --number=6 --optimized ",
                new String(Files.readAllBytes(USER_OPTS.toPath())));
        values.clear();
        values.put(NodeKeys.ROTATE_ENABLE, false);
        mResolver.update(URI, values, null, null);
        // Turning rotation off drops --number, while the other options stay.
        assertEquals("--filemsm=/sdcard/a.cfg --size=50 --optimized ",
                new String(Files.readAllBytes(USER_OPTS.toPath())));
    }

    @Test
    public void enablePropertyStartsRestartsAndStops() {
        // The array holds triples of value written, expected property and expected log text. Order
        // matters: the second true arrives while the property is already on, so it restarts
        // instead of starting.
        String[] steps = {"true", "1", "Starting diag_mdlog", "true", "1",
                "Restarting diag_mdlog for config update", "false", "0", "Stopping diag_mdlog"};
        for (int i = 0; i < steps.length; i += 3) {
            ShadowLog.clear();
            ContentValues values = new ContentValues();
            values.put(NodeKeys.ENABLE, steps[i]);
            mResolver.update(URI, values, null, null);
            assertEquals(steps[i + 1], SystemProperties.get(ENABLE_PROP));
            // Only this step's logs appear, since ShadowLog was cleared first.
            String log = ShadowLog.getLogsForTag(Constants.TAG).toString();
            assertTrue(log, log.contains(steps[i + 2]));
            // diag_mdlog-getlogs ran: a failed flush logs "Exception:".
            assertFalse(log, log.contains("Exception:"));
        }
    }
}
