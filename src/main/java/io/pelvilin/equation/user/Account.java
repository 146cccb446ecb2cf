package io.pelvilin.equation.user;

import io.pelvilin.clientdata.keyvalue.PreferenceStorage;

/**
 * The local account: its own user and its preferences.
 */
public class Account {

    public record Preferences(boolean readReceipts, boolean typingIndicators) {
    }

    private final PreferenceStorage preferenceStorage;
    /**
     * Volatile so a user set by one thread is seen by others without locking.
     */
    private volatile UserRecord user;

    public Account(UserRecord user, PreferenceStorage preferenceStorage) {
        this.user = user;
        this.preferenceStorage = preferenceStorage;
    }

    public UserRecord getUser() {
        return user;
    }

    public void setUser(UserRecord user) {
        this.user = user;
    }

    /** Read from the preference keys that the backup import writes; both default to on. */
    public Preferences getPreferences() {
        // The same keys storage sync writes; a missing key reads as true, so a fresh store has
        // both features on.
        return new Preferences(preferenceStorage.getBoolean("preference.read_receipts", true),
                preferenceStorage.getBoolean("preference.typing_indicators", true));
    }
}
