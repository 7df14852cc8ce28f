/*
 * Activity lifecycle callbacks that each ad helper implements, several as no-ops.
 */
package com.talvovex.heroesreborn.ads;

public interface AdInterface
{
    public void onActivityStart();
    public void onActivityStop();
    public void onActivityResume();
    public void onActivityPause();
}
