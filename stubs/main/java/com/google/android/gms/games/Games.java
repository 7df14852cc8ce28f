// Stand-in for Google Play services: the games API; scores, achievements and events are kept in memory.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Games {
    private static final String TAG = "Games";
    public static final Api API = new Api();

    private Games() {
    }

    public static void signOut(GoogleApiClient client) {
        Log.i(TAG, "signOut");
        client.disconnect();
    }

    public static final class Players {
        private Players() {
        }

        /** The current player, or null when not connected or no account. */
        public static Player getCurrentPlayer(GoogleApiClient client) {
            String name = client.isConnected() ? client.getAccountName() : null;
            return name == null ? null : new Player(name);
        }
    }

    public static final class Leaderboards {
        private static final Map<String, Long> SCORES = new HashMap<>();

        private Leaderboards() {
        }

        public static synchronized void submitScore(GoogleApiClient client, String id, long score) {
            Log.i(TAG, "submitScore " + id + " " + score);
            // Overwrites with the last score even when it is lower, whereas a Play Games
            // leaderboard keeps the player's best score.
            SCORES.put(id, score);
        }

        /** Last score submitted to the leaderboard, or null. */
        public static synchronized Long getScore(String id) {
            return SCORES.get(id);
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }
    }

    public static final class Achievements {
        /** id -> {state, steps}. */
        private static final Map<String, int[]> KEPT = new LinkedHashMap<>();

        private Achievements() {
        }

        private static int[] entry(String id) {
            return KEPT.computeIfAbsent(id, k -> new int[] {Achievement.STATE_REVEALED, 0});
        }

        public static synchronized void unlock(GoogleApiClient client, String id) {
            Log.i(TAG, "unlock " + id);
            entry(id)[0] = Achievement.STATE_UNLOCKED;
        }

        public static synchronized void increment(GoogleApiClient client, String id, int steps) {
            Log.i(TAG, "increment " + id + " " + steps);
            // Only adds steps and never unlocks, unlike Play Games, which unlocks an incremental
            // achievement once its total steps are reached.
            entry(id)[1] += steps;
        }

        public static synchronized PendingResult<com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult>
                load(GoogleApiClient client, boolean forceReload) {
            List<Achievement> list = new ArrayList<>();
            // Lists only the achievements unlocked or incremented in this process, in first-touch
            // order, not every achievement defined for the game.
            for (Map.Entry<String, int[]> e : KEPT.entrySet()) {
                list.add(new Achievement(e.getKey(), e.getValue()[0], e.getValue()[1]));
            }
            AchievementBuffer buffer = new AchievementBuffer(list);
            return new PendingResult<>(() -> buffer);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }

    public static final class Events {
        private static final Map<String, Long> COUNTS = new HashMap<>();

        private Events() {
        }

        public static synchronized void increment(GoogleApiClient client, String id, int amount) {
            Log.i(TAG, "event " + id + " +" + amount);
            COUNTS.merge(id, (long) amount, Long::sum);
        }

        /** Total of the increments made to the event. */
        public static synchronized long getCount(String id) {
            return COUNTS.getOrDefault(id, 0L);
        }
    }
}
