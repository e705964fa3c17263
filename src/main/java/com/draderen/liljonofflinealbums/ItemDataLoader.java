package com.draderen.liljonofflinealbums;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Reads a cached file's ID3 tag on its own thread and hands the result to the callback there. On
 * failure the callback gets onError with -1 (no such file), -2 (read error) or -3 (not an MP3, or
 * a bad tag), then onItemData(null).
 */
public class ItemDataLoader extends Thread {
    public interface ItemCallback {
        void onItemData(ItemData itemData);

        void onError(String fileName, int error);
    }

    private final String path;
    private final ItemCallback callback;

    public ItemDataLoader(String path, ItemCallback callback) {
        super("ItemDataLoader");
        this.path = path;
        this.callback = callback;
    }

    @Override
    public void run() {
        File file = new File(path);
        int error;
        try {
            if (file.isFile()) {
                Mp3File mp3 = new Mp3File(file);
                // ID3v2Tag extends ID3v1, so either tag answers the same calls; a missing frame is ""
                ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
                callback.onItemData(new ItemData(path, null == tag ? null
                        : new TrackInfo(Objects.toString(tag.getTitle(), ""), Objects.toString(tag.getArtist(), ""),
                                Objects.toString(tag.getAlbum(), ""), Objects.toString(tag.getGenreDescription(), ""))));
                return;
            }
            error = -1;
        } catch (IOException e) {
            error = -2;
        } catch (UnsupportedTagException | InvalidDataException | IllegalArgumentException e) {
            // mp3agic throws IllegalArgumentException for a file too short to hold a frame
            error = -3;
        }
        callback.onError(file.getName(), error);
        callback.onItemData(null);
    }
}
