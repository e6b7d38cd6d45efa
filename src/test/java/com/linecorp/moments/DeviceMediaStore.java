package com.linecorp.moments;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The host's part of a run: the device's media store (authority "media"; Robolectric has none, and its content
 * resolver refuses the _data column as scoped storage does, while a device lets a targetSdk-25 app with storage
 * permission write it). Images and videos are rows of one SQLite table, told apart by the URI's kind
 * (external/images/media, external/video/media); a row's URI is the kind's URI and its _id.
 */
public class DeviceMediaStore extends ContentProvider {

    private SQLiteDatabase fDb;

    @Override
    public boolean onCreate() {
        fDb = SQLiteDatabase.create(null);
        fDb.execSQL("create table media (_id integer primary key, kind text, _data text, title text, mime_type text,"
                + " date_added integer, datetaken integer, width integer, height integer, orientation integer)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return fDb.query("media", projection, where(uri, selection), args(uri, args), null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("kind", uri.getPathSegments().get(1));
        return ContentUris.withAppendedId(uri, fDb.insert("media", null, row));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return fDb.delete("media", where(uri, selection), args(uri, args));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return fDb.update("media", values, where(uri, selection), args(uri, args));
    }

    /** The rows of the URI's kind (and of its _id when it names one), then the caller's selection. */
    private static String where(Uri uri, String selection) {
        return "kind = ?" + (uri.getLastPathSegment().matches("\\d+") ? " and _id = ?" : "")
                + (selection == null ? "" : " and (" + selection + ")");
    }

    private static String[] args(Uri uri, String[] args) {
        String id = uri.getLastPathSegment();
        int own = id.matches("\\d+") ? 2 : 1;
        String[] all = new String[own + (args == null ? 0 : args.length)];
        all[0] = uri.getPathSegments().get(1);
        if (own == 2) {
            all[1] = id;
        }
        if (args != null) {
            System.arraycopy(args, 0, all, own, args.length);
        }
        return all;
    }
}
