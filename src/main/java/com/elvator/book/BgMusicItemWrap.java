/*
 * A background-music menu entry shown with its name and the music cover icon; BookApplication
 * saves it as JSON and rebuilds it with Gson, so these public fields are what gets stored.
 */
package com.elvator.book;

import com.elvator.book.kc.R;
import com.elvator.common.MenuEntry;

/**
 * A background music track: a file (pathName is its folder) or, when isLocal, the raw resource
 * whose id pathName holds as text.
 */
public class BgMusicItemWrap extends MenuEntry {
    public String BgMusicName;
    public String pathName;
    public boolean isLocal;

    public BgMusicItemWrap(String name, String path, boolean local) {
        this.BgMusicName = name;
        this.pathName = path;
        this.isLocal = local;
    }

    @Override
    protected String getItem() {
        return BgMusicName;
    }

    @Override
    protected int getIconResourceId() {
        return R.drawable.music_cover;
    }
}
