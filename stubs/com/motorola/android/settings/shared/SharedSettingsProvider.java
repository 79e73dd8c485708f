/*
 * Working replacement for the shared settings library's SharedSettingsProvider, written from its
 * callers in this project: a ContentProvider that keeps a SharedSettings tree in SQLite and lets
 * the subclass serve the values of the nodes it overrides.
 */
package com.motorola.android.settings.shared;

import static com.motorola.android.settings.shared.SharedSettings.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SharedSettingsProvider extends ContentProvider {

    private final String mTag;
    private SQLiteOpenHelper mHelper;

    protected SharedSettingsProvider(String tag) {
        mTag = tag;
    }

    public abstract String getAuthority();

    protected abstract int getSettingsVersion();

    /** Fills the tree when the database is created or its version changes. */
    public abstract void onCreate(SharedSettings settings);

    /** Runs each time the database is opened, before any value is read or written. */
    public abstract void onOpen(SharedSettings settings);

    protected abstract boolean isValueOverridden(String node);

    protected abstract Object onReadValue(String node);

    protected abstract void onWriteValues(Map<String, Object> values);

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), getAuthority() + ".db", null,
                getSettingsVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + NAME + " TEXT PRIMARY KEY, " + TYPE
                        + " TEXT, " + FRIENDLY_NAME + " TEXT, " + SUMMARY + " TEXT, " + MIME_TYPE
                        + " TEXT, " + VALUE + ")");
                SharedSettingsProvider.this.onCreate(new SharedSettings(db));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                Log.i(mTag, "Rebuilding settings for version " + newVersion);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                SharedSettingsProvider.this.onOpen(new SharedSettings(db));
            }
        };
        return true;
    }

    /**
     * content://authority gives the whole tree, root first; content://authority/node that node.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        List<String> path = uri.getPathSegments();
        Cursor rows = path.isEmpty()
                ? db.query(TABLE, COLUMNS, null, null, null, null, "rowid")
                : db.query(TABLE, COLUMNS, NAME + "=?", new String[] {path.get(0)}, null, null,
                        null);
        MatrixCursor result = new MatrixCursor(COLUMNS);
        try {
            while (rows.moveToNext()) {
                String node = rows.getString(0);
                Object value = isValueOverridden(node) ? onReadValue(node)
                        : rows.getType(5) == Cursor.FIELD_TYPE_BLOB ? rows.getBlob(5)
                        : rows.isNull(5) ? null : rows.getLong(5);
                if (value instanceof Boolean) {
                    value = (Boolean) value ? 1 : 0;
                }
                result.addRow(new Object[] {node, rows.getString(1), rows.getString(2),
                        rows.getString(3), rows.getString(4), value});
            }
        } finally {
            rows.close();
        }
        return result;
    }

    /**
     * Converts every value to its node's type first, so a bad key or value writes nothing; then
     * hands the overridden ones to onWriteValues and stores the rest.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Map<String, Object> overridden = new HashMap<String, Object>();
        Map<String, Object> stored = new HashMap<String, Object>();
        for (String node : values.keySet()) {
            Object value = convert(db, node, values.get(node));
            (isValueOverridden(node) ? overridden : stored).put(node, value);
        }
        if (!overridden.isEmpty()) {
            onWriteValues(overridden);
        }
        for (Map.Entry<String, Object> entry : stored.entrySet()) {
            // Booleans are bound as 1/0.
            db.execSQL("UPDATE " + TABLE + " SET " + VALUE + "=? WHERE " + NAME + "=?",
                    new Object[] {entry.getValue(), entry.getKey()});
        }
        return values.size();
    }

    private Object convert(SQLiteDatabase db, String node, Object value) {
        String type;
        try {
            type = DatabaseUtils.stringForQuery(db,
                    "SELECT " + TYPE + " FROM " + TABLE + " WHERE " + NAME + "=?",
                    new String[] {node});
        } catch (SQLiteDoneException e) {
            throw new IllegalArgumentException("No node " + node);
        }
        String text = String.valueOf(value);
        if (TYPE_BOOLEAN.equals(type) && text.matches("true|false|1|0")) {
            return text.equals("true") || text.equals("1");
        } else if (TYPE_INTEGER.equals(type)) {
            try {
                return Integer.valueOf(text);
            } catch (NumberFormatException ignored) { }
        } else if (TYPE_BLOB.equals(type) && value instanceof byte[]) {
            return value;
        } else if (TYPE_BLOB.equals(type) && value instanceof String) {
            return text.getBytes();
        }
        throw new IllegalArgumentException("Can't set " + type + " " + node + " to " + text);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Refused: the tree comes from code. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The settings tree comes from code");
    }

    /** Refused: the tree comes from code. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The settings tree comes from code");
    }
}
