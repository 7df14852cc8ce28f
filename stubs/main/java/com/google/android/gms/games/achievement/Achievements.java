// Stand-in for Google Play services: result types of the achievements API.
package com.google.android.gms.games.achievement;

public interface Achievements {
    interface LoadAchievementsResult {
        AchievementBuffer getAchievements();
    }
}
