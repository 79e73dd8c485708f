/*
 * Prints the provider's settings tree, applies each update named in the request system property,
 * and prints the tree again, so one run shows the values before and after. run() makes the device
 * folders and queries through the application's ContentResolver. It then builds ContentValues from
 * the node=value pairs of each word and calls update. A refused update is printed, and the words
 * after it still run.
 */
package com.motorola.android.settings.diag_mdlog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Not a test: runs the provider as a content client uses it, with Robolectric as the host that
 * installs it from the manifest. Each word of the "request" property is one update of node=value
 * pairs joined by commas, for example
 * mvn -q test -Dtest=Example -Drobolectric.logging=stdout -Drequest="enable=true,max_size=120"
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * With no path segment, a query returns every node rather than one.
     */
    private static final Uri URI = Uri.parse("content://" + Provider.AUTHORITY);

    @Test
    public void run() {
        // A device has these folders; the files in them are left for the next run.
        new File("/data/diag_mdlog").mkdirs();
        new File("/system/etc/diag_mdlog").mkdirs();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        printTree(resolver);
        // With no request, the run only prints the tree once.
        String request = System.getProperty("request", "").trim();
        if (request.isEmpty()) {
            return;
        }
        // Splitting on one or more spaces tolerates repeated spaces, and the words apply in order,
        // each as its own update call.
        for (String update : request.split(" +")) {
            try {
                ContentValues values = new ContentValues();
                for (String pair : update.split(",")) {
                    // A limit of 2 keeps any later '=' inside the value, so a=b=c gives node a and
                    // value b=c. A pair with no '=' throws ArrayIndexOutOfBoundsException before
                    // update is called, so that whole word is refused.
                    String[] nodeValue = pair.split("=", 2);
                    values.put(nodeValue[0], nodeValue[1]);
                }
                System.out.println("update " + update + ": "
                        + resolver.update(URI, values, null, null) + " written");
            } catch (RuntimeException e) {
                System.out.println("update " + update + " refused: " + e);
            }
        }
        printTree(resolver);
    }

    private static void printTree(ContentResolver resolver) {
        Cursor cursor = resolver.query(URI, null, null, null, null);
        while (cursor.moveToNext()) {
            // Column 5 is the value; a blob such as config_file is turned back into text.
            String value = cursor.getType(5) == Cursor.FIELD_TYPE_BLOB
                    ? new String(cursor.getBlob(5)) : cursor.getString(5);
            System.out.printf("%-16s %-7s %-42s %s | %s | %s%n", cursor.getString(0),
                    cursor.getString(1), value, cursor.getString(2), cursor.getString(3),
                    cursor.getString(4));
        }
        cursor.close();
        // The enable node is reflected in this property, as "1" or "0".
        System.out.println("persist.sys.diag_mdlog.on=" + SystemProperties.get("persist.sys.diag_mdlog.on"));
    }
}
