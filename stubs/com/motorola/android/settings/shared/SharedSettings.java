/*
 * Working replacement for the shared settings library's SharedSettings, written from its callers
 * in this project: a tree of typed items that commit() writes into SharedSettingsProvider's table.
 */
package com.motorola.android.settings.shared;

import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class SharedSettings {

    static final String TABLE = "settings";
    static final String NAME = "name";
    static final String TYPE = "type";
    static final String FRIENDLY_NAME = "friendly_name";
    static final String SUMMARY = "summary";
    static final String MIME_TYPE = "mime_type";
    static final String VALUE = "value";
    static final String[] COLUMNS = {NAME, TYPE, FRIENDLY_NAME, SUMMARY, MIME_TYPE, VALUE};

    static final String TYPE_ROOT = "root";
    static final String TYPE_BOOLEAN = "boolean";
    static final String TYPE_INTEGER = "integer";
    static final String TYPE_BLOB = "blob";

    private final SQLiteDatabase mDb;
    private final List<Item> mItems = new ArrayList<Item>();
    private final RootItem mRoot = new RootItem();

    SharedSettings(SQLiteDatabase db) {
        mDb = db;
    }

    public RootItem getRootItem() {
        return mRoot;
    }

    /**
     * Writes the root and every child created so far in one transaction.
     */
    public void commit() throws OperationApplicationException, RemoteException {
        mDb.beginTransaction();
        try {
            for (Item item : mItems) {
                mDb.insertOrThrow(TABLE, null, item.mRow);
            }
            mDb.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new OperationApplicationException(e);
        } finally {
            mDb.endTransaction();
        }
    }

    public class Item {
        final ContentValues mRow = new ContentValues();

        Item(String name, String type) {
            mRow.put(NAME, name);
            mRow.put(TYPE, type);
            mItems.add(this);
        }

        public void setFriendlyName(String friendlyName) {
            mRow.put(FRIENDLY_NAME, friendlyName);
        }

        public void setSummary(String summary) {
            mRow.put(SUMMARY, summary);
        }
    }

    public class RootItem extends Item {
        RootItem() {
            super("", TYPE_ROOT);
        }

        public BooleanItem createBooleanChild(String name) {
            return new BooleanItem(name);
        }

        public IntegerItem createIntegerChild(String name) {
            return new IntegerItem(name);
        }

        public BlobItem createBlobChild(String name) {
            return new BlobItem(name);
        }
    }

    public class BooleanItem extends Item {
        BooleanItem(String name) {
            super(name, TYPE_BOOLEAN);
        }
    }

    public class IntegerItem extends Item {
        IntegerItem(String name) {
            super(name, TYPE_INTEGER);
        }
    }

    public class BlobItem extends Item {
        BlobItem(String name) {
            super(name, TYPE_BLOB);
        }

        public void setMimeType(String mimeType) {
            mRow.put(MIME_TYPE, mimeType);
        }
    }
}
