/*
 * Exposes the diag_mdlog settings as a SharedSettingsProvider tree whose values all come from a
 * NativeSettings instance. onCreate defines the six tree items and commits them. onOpen builds the
 * NativeSettings, which loads the option files, and the read and write callbacks then delegate to
 * it. A read or write before onOpen would dereference the field while it is still null.
 */
package com.motorola.android.settings.diag_mdlog;

import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.android.settings.shared.SharedSettings;
import com.motorola.android.settings.shared.SharedSettingsProvider;

import java.util.Map;

/**
 * Provider exposing the diag_mdlog settings, backed by the native options.
 */
public class Provider extends SharedSettingsProvider {

    private static final String TAG = Constants.TAG;
    /**
     * Set to this class's package name, com.motorola.android.settings.diag_mdlog, and returned by
     * getAuthority.
     */
    public static final String AUTHORITY = Provider.class.getPackage().getName();

    private NativeSettings mNativeSettings = null;

    public Provider() {
        super(TAG);
    }

    /**
     * Reports every node as overridden, whatever its key.
     */
    @Override
    protected boolean isValueOverridden(String node) {
        return true;
    }

    @Override
    protected Object onReadValue(String node) {
        return mNativeSettings.getValue(node);
    }

    /**
     * Passes the whole batch at once, so NativeSettings compares the enable state before and after
     * and rewrites the options file only once per write.
     */
    @Override
    protected void onWriteValues(Map<String, Object> values) {
        mNativeSettings.setAll(values);
    }

    @Override
    public String getAuthority() {
        return AUTHORITY;
    }

    @Override
    protected int getSettingsVersion() {
        return 3;
    }

    /**
     * Item keys match the NodeKeys that NativeSettings uses, so onReadValue and onWriteValues line
     * up with the tree items by key. The config file is a blob item because NativeSettings stores
     * it as URI bytes.
     */
    @Override
    public void onCreate(SharedSettings settings) {
        Log.i(TAG, "Populating settings");
        SharedSettings.RootItem root = settings.getRootItem();
        root.setFriendlyName("diag_mdlog");
        root.setSummary("Captures Qualcomm Diag logs and stores them to the file system");

        // The overall on/off switch
        SharedSettings.BooleanItem enable = root.createBooleanChild(NodeKeys.ENABLE);
        enable.setFriendlyName("Enable");
        enable.setSummary("Enables diag_mdlog");

        // The more/less battery switch
        SharedSettings.BooleanItem optimize = root.createBooleanChild(NodeKeys.OPTIMIZED);
        optimize.setFriendlyName("Conserve battery");
        optimize.setSummary("Reduces frequency of data transfer; may result in lost data (unlikely)");

        SharedSettings.BlobItem configFileAttribute = root.createBlobChild(NodeKeys.CONFIG_FILE);
        configFileAttribute.setFriendlyName("Config file (log mask)");
        configFileAttribute.setSummary("The path of the config file");
        configFileAttribute.setMimeType("inode/file");

        SharedSettings.IntegerItem maxSizeAttribute = root.createIntegerChild(NodeKeys.MAX_SIZE);
        maxSizeAttribute.setFriendlyName("Max log size (MB)");
        maxSizeAttribute.setSummary("The maximum size in MB for a single log");

        SharedSettings.BooleanItem rotateEnable = root.createBooleanChild(NodeKeys.ROTATE_ENABLE);
        rotateEnable.setFriendlyName("Enable file rotation");
        rotateEnable.setSummary("Enable rotation among N log files");

        SharedSettings.IntegerItem rotateNumFiles = root.createIntegerChild(NodeKeys.ROTATE_NUM_FILES);
        rotateNumFiles.setFriendlyName("Number of files for rotation");
        rotateNumFiles.setSummary("Number of files to use for log rotation, if enabled");

        // A failed commit is only logged and onCreate still returns normally; a remote failure is
        // logged at the terrible-failure level.
        try {
            settings.commit();
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Commit failed", e);
        } catch (RemoteException e) {
            Log.wtf(TAG, "Commit failed", e);
        }
    }

    /**
     * Creates a fresh NativeSettings on every open, so each open rereads the option files and the
     * enable property.
     */
    @Override
    public void onOpen(SharedSettings settings) {
        mNativeSettings = new NativeSettings();
    }

}
