/*
 * A started service with one MediaPlayer that follows the track chosen in BookApplication.
 * setPlaying(true) rebuilds the player when the wanted source differs from the loaded one and
 * otherwise just resumes it. setPlaying(false) pauses, and stopMusic releases the player. source
 * and playing mirror the player and are reset together with it. Binding is not supported, so
 * callers reach the service through the reference it hands to BookSpeaker in onCreate.
 */
package com.elvator.book;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.elvator.book.kc.R;

import java.io.File;

/**
 * Plays the current background music (a raw resource or a file) in a loop at the set volume
 * while a book is read. It registers itself with BookSpeaker, which turns it on and off.
 */
public class MusicPlayService extends Service {
    private MediaPlayer player;
    private String source;
    private boolean playing;

    @Override
    public void onCreate() {
        super.onCreate();
        BookSpeaker.getInstance().setMusicService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Starts (or resumes) the current track, or pauses it. */
    public void setPlaying(boolean play) {
        if (!play) {
            if (player != null && playing) player.pause();
            playing = false;
            return;
        }
        BookApplication app = BookApplication.getInstance();
        BgMusicItemWrap music = app.getCurrentBgMusic();
        // Without a chosen track the default raw resource id is used as text; for a local track
        // pathName is parsed below as a resource id; otherwise the file path is used. Comparing
        // this text with source decides whether the player can be reused.
        String wanted = music == null ? String.valueOf(R.raw.bgmusic)
                : music.isLocal ? music.pathName : new File(music.pathName, music.BgMusicName).getPath();
        if (player == null || !wanted.equals(source)) {
            stopMusic();
            try {
                if (music == null || music.isLocal) {
                    // MediaPlayer.create returns null on failure rather than throwing, which the
                    // null check after the catch covers; a pathName that is not a number throws
                    // NumberFormatException, caught below.
                    player = MediaPlayer.create(this, Integer.parseInt(wanted));
                } else {
                    player = new MediaPlayer();
                    player.setDataSource(wanted);
                    player.prepare();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A player that failed to prepare still holds resources and is released; source
                // stays null from stopMusic, so the next call tries again.
                if (player != null) player.release();
                player = null;
            }
            if (player == null) return;
            source = wanted;
            player.setLooping(true);
        }
        // Volume is applied on every start, so a changed setting takes effect on resume.
        player.setVolume(app.getVolume(), app.getVolume());
        player.start();
        playing = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stopMusic() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        source = null;
        playing = false;
    }

    @Override
    public void onDestroy() {
        stopMusic();
        super.onDestroy();
    }
}
