package com.dortevex.life.core;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A provider over one SQLite database, whose helper the subclass gives in
 * onCreateSQLiteOpenHelper. URIs name a table of that database and optionally a row:
 * content://AUTHORITY/TABLE for the whole table, content://AUTHORITY/TABLE/_ID for one row.
 * Every change is notified on the URI it was made through; a change made through a table URI is
 * also notified on the URI of each changed row, for screens that observe one row (Android
 * delivers a table notification to those observers too, the Robolectric host does not).
 */
public abstract class BaseContentProvider extends ContentProvider {
    private SQLiteOpenHelper mOpenHelper;

    protected abstract SQLiteOpenHelper onCreateSQLiteOpenHelper();

    @Override
    public boolean onCreate() {
        mOpenHelper = onCreateSQLiteOpenHelper();
        return true;
    }

    /**
     * The resolver of this provider's context, for subclasses that read or write other providers
     * (or their own through a URI).
     */
    protected ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = db.query(getTable(uri), projection, whereWithId(uri, selection),
                argsWithId(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String table = getTable(uri);
        if (uri.getPathSegments().size() > 1) {
            return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + table;
        }
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + table;
    }

    /**
     * Returns the new row's URI, or null when the row was not inserted (e.g. a UNIQUE column
     * already holds the value).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long id = db.insert(getTable(uri), null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        List<Uri> rows = getRowUris(db, uri, selection, selectionArgs);
        int count = db.delete(getTable(uri), whereWithId(uri, selection), argsWithId(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri, rows);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        List<Uri> rows = getRowUris(db, uri, selection, selectionArgs);
        int count = db.update(getTable(uri), values, whereWithId(uri, selection),
                argsWithId(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri, rows);
        }
        return count;
    }

    private void notifyChange(Uri uri, List<Uri> rows) {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(uri, null);
        for (Uri row : rows) {
            resolver.notifyChange(row, null);
        }
    }

    /** For a table URI, the URIs of the rows the selection matches; empty for a row URI. */
    private static List<Uri> getRowUris(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        List<Uri> rows = new ArrayList<Uri>();
        if (uri.getPathSegments().size() > 1) {
            return rows;
        }
        Cursor c = db.query(getTable(uri), new String[]{"_id"}, selection, selectionArgs,
                null, null, null);
        while (c.moveToNext()) {
            rows.add(ContentUris.withAppendedId(uri, c.getLong(0)));
        }
        c.close();
        return rows;
    }

    private static String getTable(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** For a row URI the row's _id is added to the selection, as a parameter. */
    private static String whereWithId(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        if (TextUtils.isEmpty(selection)) {
            return "_id=?";
        }
        return "_id=? AND (" + selection + ")";
    }

    private static String[] argsWithId(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<String>();
        args.add(uri.getPathSegments().get(1));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[args.size()]);
    }
}
