/*
 * Keeps the six diag_mdlog settings in a map. At construction it loads them from fallback values,
 * overridden by the first line of the user options file, else the default options file, else a
 * built-in option string. Reads come from that map through getValue. setAll merges new values,
 * rebuilds a space-separated option line and rewrites the user options file. Around that write it
 * stops, starts or restarts logging by flushing with the getlogs tool and toggling the enable
 * system property, depending on whether logging was on before and after the update.
 */
package com.motorola.android.settings.diag_mdlog;

import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Represents default and user-set preferences as read and written from
 * native option files and system properties.
 */
public class NativeSettings {

    /**
     * Option prefixes, matched with startsWith when parsing and prepended when writing; the three
     * ending in '=' carry a value, while the optimized flag does not.
     */
    private final class Options {
        public static final String FILEMSM = "--filemsm=";
        public static final String SIZE = "--size=";
        public static final String OPTIMIZED = "--optimized";
        public static final String NUMBER = "--number=";
    }

    private static final String TAG = Constants.TAG;

    private static final String TOKEN_DELIM = " ";
    private static final File sDefaultOptsFile;
    private static final File sUserOptsFile;
    private static final String ENABLE_PROP = "persist.sys.diag_mdlog.on";

    static {
        sUserOptsFile = new File("/data/diag_mdlog/user3.opts");
        sDefaultOptsFile = new File("/system/etc/diag_mdlog/default.opts");
    }

    private static final String OPT_FILEMSM_FALLBACK = "/sdcard/diag_logs/Diag.cfg";
    private static final int OPT_SIZE_FALLBACK = 95;
    // One less than Integer.MAX_VALUE, so that ROTATE_NUM_FILES (one more) doesn't overflow.
    private static final int OPT_NUMBER_FALLBACK = Integer.MAX_VALUE - 1;

    private static final String OPT_FILEMSM_DEFAULT = "/system/etc/diag_mdlog/default.cfg";
    private static final int OPT_SIZE_DEFAULT = 50;
    private static final int OPT_NUMBER_DEFAULT = 4;

    private static final String DEFAULT_OPTS = "--filemsm=" + OPT_FILEMSM_DEFAULT +
        " --size=" + OPT_SIZE_DEFAULT +
        " --number=" + OPT_NUMBER_DEFAULT;

    /* NB: The "--number" argument to diag_mdlog is one less than the
     * NodeKeys.ROTATE_NUM_FILES setting.
     */
    private static final String DIAG_MDLOG_GETLOGS_FLUSH_ONLY = "diag_mdlog-getlogs -f";

    /**
     * Values are keyed by NodeKeys strings: Boolean for the enable, rotation and optimized flags,
     * Integer for size and file count, and a byte array of file URI text for the config file.
     */
    private HashMap<String, Object> mSettings;

    NativeSettings() {
        mSettings = new HashMap<String, Object>();

        // Populate basic node values from mdlog properties
        mSettings.put(NodeKeys.ENABLE, "1".equals(SystemProperties.get(ENABLE_PROP, "0")));
        // Fallbacks stay for anything the parsed options leave unset; the config path is stored as
        // URI bytes so that it reads back in the same blob form as later updates.
        mSettings.put(NodeKeys.CONFIG_FILE, convertFile2Blob(new File(OPT_FILEMSM_FALLBACK)));
        mSettings.put(NodeKeys.MAX_SIZE, OPT_SIZE_FALLBACK);
        mSettings.put(NodeKeys.ROTATE_ENABLE, false);
        // Stored as a file count, which is one more than the tool's --number value.
        mSettings.put(NodeKeys.ROTATE_NUM_FILES, OPT_NUMBER_FALLBACK + 1);
        mSettings.put(NodeKeys.OPTIMIZED, false);

        // Populate missing values from user options config file
        String opts = readOptsFromFile(sUserOptsFile);

        // Populate missing values from default options config file
        if (null == opts) {
            // Only an unreadable user file falls through to here; an empty one yields an empty
            // string, which ends the search and leaves every fallback in place.
            opts = readOptsFromFile(sDefaultOptsFile);
        }

        // Populate missing values from hard-coded default options
        if (null == opts) {
            Log.v(TAG, "No native config; using defaults");
            opts = DEFAULT_OPTS;
        }

        parseOpts(opts);
    }

    /**
     * Returns the file's first line, an empty string if the file has no lines, or null if the file
     * cannot be opened.
     */
    private String readOptsFromFile(File optsFile) {
        String opts = null;
        Scanner scanner;
        try {
            scanner = new Scanner(optsFile, "UTF-8");
            try {
                Log.v(TAG, "Reading opts from " + optsFile.getAbsolutePath());
                opts = scanner.nextLine();
            }  catch (NoSuchElementException nsee) {
                // optsFile was empty, return empty string
                opts = "";
            } finally {
                scanner.close();
            }
        } catch (FileNotFoundException e) { }
        return opts;
    }

    private void parseOpts(String opts) {
        // An empty option string, as read from an empty file, changes nothing.
        if (0 == opts.length()) return;

        // Splits on each single space, so doubled spaces produce empty tokens that reach the
        // no-match log. The trailing space written by updateNative leaves no extra token, because
        // split drops trailing empty strings.
        String[] tokens = opts.split("[ ]");
        for (String token : tokens) {
            if (token.startsWith(Options.FILEMSM)) {
                    String file = getValueFromToken(token);
                    if (null != file) {
                        mSettings.put(NodeKeys.CONFIG_FILE,
                                      convertFile2Blob(new File(file)));
                    }
            } else if (token.startsWith(Options.SIZE)) {
                String maxsize = getValueFromToken(token);
                if (null != maxsize) {
                    try {
                        Integer mxsz = Integer.valueOf(maxsize);
                        // Zero, negative or unparsable sizes keep the previous value.
                        if (0 < mxsz) {
                            mSettings.put(NodeKeys.MAX_SIZE, mxsz);
                        }
                    } catch (NumberFormatException nfe) {
                        Log.e(TAG, "Couldn't convert " + maxsize + "to Integer");
                    }
                }
            } else if (token.startsWith(Options.NUMBER)) {
                // The token's presence alone turns rotation on; if its value is missing or
                // invalid, the file count keeps its prior value.
                mSettings.put(NodeKeys.ROTATE_ENABLE, true);
                String number = getValueFromToken(token);
                if (null != number) {
                    try {
                        Integer num = Integer.valueOf(number);
                        // For example, --number=4 stores a file count of 5; zero or negative
                        // values are ignored.
                        if (0 < num) {
                            /* We add 1 to the underlying mdlog file rotation
                             * count, see the note on "--number" above
                             */
                            mSettings.put(NodeKeys.ROTATE_NUM_FILES, num + 1);
                        }
                    } catch (NumberFormatException nfe) {
                        Log.e(TAG, "Couldn't convert " + number + "to Integer");
                    }
                }
            } else if (token.startsWith(Options.OPTIMIZED)) {
                mSettings.put(NodeKeys.OPTIMIZED, true);
            } else {
                Log.e(TAG, "No match for token=\"" + token + "\"");
            }
        }
    }

    /**
     * Returns the text after the first '=', or null when there is no '=' or nothing follows it:
     * "--size=50" gives "50" and "--size=" gives null.
     */
    private String getValueFromToken(String token) {
        String value = null;
        int equals = token.indexOf('=');
        if ((-1 != equals) && (token.length() > equals + 1)) {
            value = token.substring(equals + 1);
        }
        return value;
    }

    /**
     * Returns null for keys not in the map.
     */
    public Object getValue(String node) {
        return mSettings.get(node);
    }

    /**
     * Values are expected to use the same keys and value types as mSettings. The enable state is
     * read before putAll because updateNative compares that earlier state with the new one to
     * choose between stop, start and restart.
     */
    public void setAll(Map<String, Object> values) {
        /* Log all changes
         */
        Iterator<Map.Entry<String, Object>> iter = values.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            Object oldStr = mSettings.get(entry.getKey());
            Object newStr = entry.getValue();

            // The config file is the only blob value, so it is decoded to a path to make the log
            // readable.
            if (NodeKeys.CONFIG_FILE.equals(entry.getKey())) {
                oldStr = convertBlob2File((byte[])oldStr).getAbsolutePath();
                newStr = convertBlob2File((byte[])newStr).getAbsolutePath();
            } else {
                oldStr = oldStr.toString();
                newStr = newStr.toString();
            }

            Log.v(TAG, entry.getKey() + " changed from \"" + oldStr + "\" to \"" + newStr + "\"" );
        }

        // Remember whether native logging was running, before mSettings updated
        boolean restart = Boolean.TRUE.equals(mSettings.get(NodeKeys.ENABLE));

        // Complete the updates for all settings.
        mSettings.putAll(values);

        // Update native props
        updateNative(restart);
    }

    /**
     * Builds the option line in a fixed order: file, size, file count (only when rotation is on),
     * then the optimized flag, each followed by a space. For example, a config at /a.cfg, size 50,
     * rotation on with 5 files and optimized off give "--filemsm=/a.cfg --size=50 --number=4 ".
     */
    private void updateNative(boolean restart) {
        StringBuilder opts = new StringBuilder();
        File file = convertBlob2File((byte[])mSettings.get(NodeKeys.CONFIG_FILE));
        if (null != file) {
            opts.append(Options.FILEMSM).append(file.getAbsolutePath());
            opts.append(TOKEN_DELIM);
        }

        Integer maxsize = (Integer)mSettings.get(NodeKeys.MAX_SIZE);
        if (null != maxsize) {
            opts.append(Options.SIZE).append(maxsize.toString());
            opts.append(TOKEN_DELIM);
        }

        if (Boolean.TRUE.equals(mSettings.get(NodeKeys.ROTATE_ENABLE))) {
            Integer rotateSize = (Integer)mSettings.get(NodeKeys.ROTATE_NUM_FILES);
            if (null != rotateSize) {
                /* We subtract 1 from the setting to get the underlying mdlog
                 * file rotation count, see the note on "--number" above
                 */
                opts.append(Options.NUMBER).append(Integer.valueOf(rotateSize - 1).toString());
                opts.append(TOKEN_DELIM);
            }
        }

        if (Boolean.TRUE.equals(mSettings.get(NodeKeys.OPTIMIZED))) {
            opts.append(Options.OPTIMIZED);
            opts.append(TOKEN_DELIM);
        }

        Log.v(TAG, "Setting " + sUserOptsFile.getAbsolutePath() + ": [" + opts.toString() + "]");

        boolean enable = Boolean.TRUE.equals(mSettings.get(NodeKeys.ENABLE));
        // restart holds the enable state from before the update. On restart the tool is stopped,
        // the file is rewritten while the property is 0, and then the property is set back to 1.
        if (restart && enable) {
            Log.i(TAG, "Restarting diag_mdlog for config update");
            stopDiagMdlog();
            writeUserOpts(opts.toString());
            SystemProperties.set(ENABLE_PROP, "1");
        } else if (restart && !enable) {
            Log.i(TAG, "Stopping diag_mdlog");
            stopDiagMdlog();
            writeUserOpts(opts.toString());
        } else if (!restart && enable) {
            Log.i(TAG, "Starting diag_mdlog");
            writeUserOpts(opts.toString());
            SystemProperties.set(ENABLE_PROP, "1");
        } else {
            // Neither running nor enabled; just write the opts
            Log.i(TAG, "Updating diag_mdlog config");
            writeUserOpts(opts.toString());
        }
    }

    /**
     * Recreates the user options file from scratch and makes it readable by all users. Any failure
     * is logged and not passed to the caller, so the in-memory settings can then differ from the
     * file.
     */
    private void writeUserOpts(String opts) {
        /* Delete any existing option file before writing a new one
         */
        sUserOptsFile.delete();

        FileOutputStream stream = null;
        OutputStreamWriter writer = null;
        try {
            sUserOptsFile.createNewFile();
            sUserOptsFile.setReadable(true, false); // Allow "other" readable
            stream = new FileOutputStream(sUserOptsFile);
            writer = new OutputStreamWriter(stream);
            writer.write(opts);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (null != writer) {
                try {
                    // Closing the writer also closes the stream; the separate stream close covers
                    // the case where the writer was never created.
                    writer.close();
                } catch (IOException ignored) { }
            }
            if (null != stream) {
                try {
                    stream.close();
                } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Reverses convertFile2Blob by reading the bytes as URI text in the platform default charset
     * and building a File from it; a null blob or a malformed URI gives null.
     */
    private File convertBlob2File(byte[] blob) {
        File file = null;
        if (null != blob) {
            try {
                file = new File(new URI(new String(blob)));
            } catch (URISyntaxException urise) {
                Log.e(TAG, "Invalid blob for conversion to File", urise);
            }
        }
        return file;
    }

    /**
     * Encodes the file's URI text, such as file:/sdcard/diag_logs/Diag.cfg, as bytes in the
     * default charset; a null file gives null.
     */
    private byte[] convertFile2Blob(File file) {
        byte[] blob = null;
        if (null != file) {
            blob = file.toURI().toString().getBytes();
        }
        return blob;
    }

    /**
     * Runs diag_mdlog-getlogs -f, split on spaces into program and argument, closes its input and
     * blocks until it exits; any failure is only logged.
     */
    private void flushBuffer() {
        try {
            // Output goes to /dev/null, so a full pipe can't block the tool before it exits.
            Process p = new ProcessBuilder(DIAG_MDLOG_GETLOGS_FLUSH_ONLY.split(TOKEN_DELIM))
                    .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
            p.getOutputStream().close();
            p.waitFor();
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }
    }

    /**
     * The buffer is flushed while logging is still enabled, and only after that is the property
     * cleared.
     */
    private void stopDiagMdlog() {
        flushBuffer();
        SystemProperties.set(ENABLE_PROP, "0");
    }
}
