// Stand-in for Google Play services: a snapshot of one kept achievement.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String id;
    private final int state;
    private final int steps;

    public Achievement(String id, int state, int steps) {
        this.id = id;
        this.state = state;
        this.steps = steps;
    }

    /** Only the id is known here, so it doubles as the name. */
    public String getName() {
        return id;
    }

    public String getAchievementId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return steps;
    }
}
