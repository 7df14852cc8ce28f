// Stand-in for Google Play services: the achievements returned by a load.
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> items;

    public AchievementBuffer(List<Achievement> items) {
        this.items = items;
    }

    @Override
    public Iterator<Achievement> iterator() {
        return items.iterator();
    }

    /** Drops the loaded items. */
    public void release() {
        items.clear();
    }
}
