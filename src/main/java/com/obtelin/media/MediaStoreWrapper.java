/*
 * Lists music on external storage through MediaStore and reads details for each row. getNumMedia
 * runs the query and keeps the resulting cursor in a static field, and the per-index getters move
 * that cursor. So setContext and then getNumMedia must be called first, and indexes run from 0 to
 * the returned count minus 1. Lyrics come from the file's own tags via jaudiotagger, and
 * thumbnails from a second query on the album table. The context, cursor and count are static, so
 * they are shared by all instances.
 */
package com.obtelin.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;

public class MediaStoreWrapper
{
    static MediaStoreWrapper INSTANCE = null;
    
    /**
     * Static, so setting it on any instance affects every instance.
     */
    private static Context context;

    private static Cursor mediaCursor;
    private static int    numMedia;


    public MediaStoreWrapper() {
        MediaStoreWrapper.INSTANCE = this;
    }
    
    public static MediaStoreWrapper instance() {
        if (MediaStoreWrapper.INSTANCE == null) {
            MediaStoreWrapper.INSTANCE = new MediaStoreWrapper();
        }
        return MediaStoreWrapper.INSTANCE;
    }
    
    public void setContext(Context ctx) {
        context = ctx;
    }
    
    public int getNumMedia(String find) {
        // Spaces are removed and case is folded on both the search text and the columns, so "the
        // band" matches an artist stored as "The Band" or "TheBand". An empty search lists every
        // row whose is_music is not '0'.
        String s = find.replaceAll(" ", "").toUpperCase();
        String query = "(is_music <> '0')";
        String[] queryArgs = null;
        
        if (s.equals("") == false) {
            query += " and (replace(upper(artist),' ','') like ?";
            query +=  " or replace(upper(title),' ','') like ?)";
            // The values go through ? placeholders, wrapped in % to match anywhere in the artist
            // or title.
            queryArgs = new String[] { "%" + s + "%", "%" + s + "%" };
        }        

        String[] mCursorCols = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM_ID
        };
        
        // The count is reset and the old cursor closed first, so a null or empty result returns 0.
        numMedia = 0;
        if (mediaCursor != null) {
            mediaCursor.close();
        }
        // Rows are sorted by title ascending, so indexes follow title order.
        mediaCursor = context.getContentResolver().query (
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mCursorCols,
                query,
                queryArgs,
                MediaStore.Audio.Media.TITLE + " ASC");

        if (mediaCursor != null && mediaCursor.moveToFirst()) {
            numMedia = mediaCursor.getCount();
        }
        
        return numMedia;
    }

    /**
     * The index must lie within the latest getNumMedia count; the result of moveToPosition is not
     * checked.
     */
    public String getMediaFile(int index) {
        mediaCursor.moveToPosition(index);
        return mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
    }
    
    public String getMediaTitle(int index) {
        mediaCursor.moveToPosition(index);
        return mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
    }
    
    public String getMediaArtist(int index) {
        mediaCursor.moveToPosition(index);
        return mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
    }
    
    public String getMediaLyrics(int index) {
        String fpath = getMediaFile(index);
        
        File file = new File(fpath);
        AudioFile f;
        
        try {
            // Android mode is set on the shared jaudiotagger options before each read.
            TagOptionSingleton.getInstance().setAndroid(true);
            f = AudioFileIO.read(file);
            
            if (f != null) {
                Tag tag = f.getTag();
                
                if (tag != null) {
                    // Returns the first lyrics value; a missing tag or field, or any of the caught
                    // exceptions (printed), ends with "" instead.
                    String lyrics = tag.getFirst(FieldKey.LYRICS);
                    if (lyrics != null) {
                        return lyrics;
                    }
                }
            }
        } catch (java.lang.UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (CannotReadException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TagException e) {
            e.printStackTrace();
        } catch (ReadOnlyFileException e) {
            e.printStackTrace();
        } catch (InvalidAudioFrameException e) {
            e.printStackTrace();
        }
        
        return "";
    }
    
    public String getMediaThumbnail(int index) {
        mediaCursor.moveToPosition(index);
        // The song's album id looks up the album-art path in the album table. The method returns
        // null when no album row matches. The temporary cursor is closed, while mediaCursor stays
        // open.
        int albumID = mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

        String[] mCursorCols = new String[] {
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM_ART
        };

        Cursor c = context.getContentResolver().query( 
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
                mCursorCols,
                MediaStore.Audio.Albums._ID + "=?",
                new String[]{String.valueOf(albumID)},
                null);
        
        String albumArt = ((c != null && c.moveToFirst()) ?
                c.getString(c.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART)) :
                null);
        if (c != null) {
            c.close();
        }
        return albumArt;
    }
}
