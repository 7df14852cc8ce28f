/*
 * Two build variants Provider selects between from the DMBuild flag.
 */
package com.talvovex.heroesreborn;

public enum ProviderType {
    Talvovex, VTC
}
