/*
 * Tests MediaStoreWrapper's search over a Robolectric media provider. getNumMedia runs a query,
 * and the index-based getters read the matching rows, including album art found through album_id
 * and lyrics read from the audio file's own tag. Each test registers a fresh provider holding
 * three audio rows, one of which is not music.
 */
package com.obtelin.media;

import static org.junit.Assert.*;

import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio;

import java.io.*;
import java.util.*;

import javax.sound.sampled.*;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreWrapperTest {
    MediaStoreWrapper store = MediaStoreWrapper.instance();
    ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    Provider provider;

    /** The media provider, keeping the cursors it hands out. */
    public static class Provider extends MediaProvider {
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Every cursor is kept so a test can check afterwards which ones were closed.
            cursors.add(super.query(uri, columns, selection, args, order));
            return cursors.get(cursors.size() - 1);
        }
    }

    long insert(android.net.Uri uri, Object... kv) {
        ContentValues v = new ContentValues();
        // Arguments alternate key and value, and every value is stored as a string.
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
        return ContentUris.parseId(cr.insert(uri, v));
    }

    @Before
    public void scanned() {
        provider = Robolectric.setupContentProvider(Provider.class, "media");
        store.setContext(RuntimeEnvironment.getApplication());
        long album = insert(Audio.Albums.EXTERNAL_CONTENT_URI, "album_art", "/art/1.jpg");
        insert(Audio.Media.EXTERNAL_CONTENT_URI, "_data", "/m/b.ogg", "title", "Mr. Blue Sky", "artist", "E L O", "album_id", album);
        insert(Audio.Media.EXTERNAL_CONTENT_URI, "_data", "/m/a.ogg", "title", "Alone", "artist", "Elo Band");
        // is_music 0 keeps this row out of every search, even though its title contains "Blue
        // Sky".
        insert(Audio.Media.EXTERNAL_CONTENT_URI, "_data", "/m/n.ogg", "title", "Blue Sky News", "is_music", 0);
    }

    @Test
    public void searchFoldsSpacesAndCase() {
        assertEquals(1, store.getNumMedia("blue sky"));
        assertEquals("Mr. Blue Sky", store.getMediaTitle(0));
        assertEquals("E L O", store.getMediaArtist(0));
        assertEquals("/m/b.ogg", store.getMediaFile(0));
        assertEquals("/art/1.jpg", store.getMediaThumbnail(0));
        // "elo" matches "E L O" once spaces are removed, and matches "Elo Band" by ignoring case.
        assertEquals(2, store.getNumMedia("elo"));
        // A blank query matches both music rows.
        assertEquals(2, store.getNumMedia(" "));
        for (int i = 0; i < 4; i++) assertEquals(i < 3, provider.cursors.get(i).isClosed());  // the last search's stays open
    }

    @Test
    public void lyricsTagOfTheFile() throws Exception {
        File wav = new File("target/tagged.wav");
        // 200 frames of 16-bit mono silence, 400 bytes, written as a WAV file so jaudiotagger can
        // tag it.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[400]), new AudioFormat(8000, 16, 1, true, false), 200),
                AudioFileFormat.Type.WAVE, wav);
        AudioFile f = AudioFileIO.read(wav);
        f.getTagOrCreateAndSetDefault().setField(FieldKey.LYRICS, "[00:01.00]la");
        f.commit();
        insert(Audio.Media.EXTERNAL_CONTENT_URI, "_data", wav.getPath(), "title", "Tagged");
        store.getNumMedia("tagged");
        // The lyrics come from the file's tag, since the provider row has no lyrics field.
        assertEquals("[00:01.00]la", store.getMediaLyrics(0));
    }
}
