// Stand-in for Google Play services: the signed-in player, derived from the account name.
package com.google.android.gms.games;

public class Player {
    private final String accountName;

    Player(String accountName) {
        this.accountName = accountName;
    }

    public String getPlayerId() {
        return String.valueOf(accountName.hashCode() & 0xffffffffL);
    }

    public String getDisplayName() {
        int at = accountName.indexOf('@');
        return at < 0 ? accountName : accountName.substring(0, at);
    }
}
