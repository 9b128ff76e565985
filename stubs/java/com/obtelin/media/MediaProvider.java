// Stand-in for the phone's media content provider (authority "media"): the music table that the media
// scanner fills (content://media/external/audio/media) and the album table (.../audio/albums), over SQLite.
package com.obtelin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Routes each call to one in-memory SQLite table chosen by the URI's last segment.
 */
public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table media (_id integer primary key, _data text, title text, artist text,"
                + " album_id integer, is_music integer default 1)");
        db.execSQL("create table albums (_id integer primary key, album_art text)");
        return true;
    }

    private static String table(Uri uri) {
        // An item URI such as .../media/5 names the whole table, and its id is ignored.
        return "albums".equals(uri.getLastPathSegment()) ? "albums" : "media";
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        return db.query(table(uri), columns, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
