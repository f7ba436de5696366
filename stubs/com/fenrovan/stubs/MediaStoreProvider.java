/*
 * Keeps audio rows in an SQLite table and each row's bytes in a file named by its _id under
 * external storage.
 */
package com.fenrovan.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's media store (authority "media", MediaStore.Audio's table): rows in
 * SQLite, so selections behave as on a device, and one file per row on shared storage, which
 * outlives the app's own data. Registered with Robolectric.setupContentProvider(
 * MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;
    private File files;

    @Override
    public boolean onCreate() {
        files = new File(Environment.getExternalStorageDirectory(), ".media-store");
        files.mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(new File(files, "media.db"), null);
        db.execSQL("create table if not exists audio (_id integer primary key autoincrement,"
                + " _display_name text, mime_type text, relative_path text, _data text)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("audio", null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This method, update and delete ignore the uri, so an item uri still reaches every row,
        // unlike the platform media store, which narrows it to that _id.
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        try (Cursor row = db.query("audio", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException("no media row " + uri);
            }
        }
        return ParcelFileDescriptor.open(new File(files, String.valueOf(id)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("audio", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("audio", selection, selectionArgs);
    }
}
