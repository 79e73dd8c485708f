/*
 * Key strings for the six settings nodes. The provider creates one tree item per key, and
 * NativeSettings uses the same keys in its value map.
 */
package com.motorola.android.settings.diag_mdlog;

/**
 * Represents all tree node keys.
 */
public final class NodeKeys {

    public static final String ENABLE = "enable";
    public static final String CONFIG_FILE = "config_file";
    public static final String MAX_SIZE = "max_size";
    public static final String OPTIMIZED = "optimized";
    public static final String ROTATE_ENABLE = "rotate_enable";
    public static final String ROTATE_NUM_FILES = "rotate_num_files";

    private NodeKeys() {
        throw new AssertionError();
    }

}
