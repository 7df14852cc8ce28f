// Stand-in for Google Play services: the signed-in person, derived from the account name.
package com.google.android.gms.plus.model.people;

public class Person {
    private final String accountName;

    public Person(String accountName) {
        this.accountName = accountName;
    }

    public String getDisplayName() {
        int at = accountName.indexOf('@');
        return at < 0 ? accountName : accountName.substring(0, at);
    }

    public String getId() {
        return String.valueOf(accountName.hashCode() & 0xffffffffL);
    }
}
