package io.pelvilin.equation;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cheats change how incoming messages are handled; a cheat only counts while cheats are enabled.
 */
public class CheatManager {

    /** Incoming remote deletes are ignored. */
    public static final String CHEAT_REMOTE_DELETE = "remote_delete";

    /**
     * Cheats stay registered while disabled and count again once re-enabled.
     */
    private volatile boolean enabled;
    private final Set<String> cheats = ConcurrentHashMap.newKeySet();

    /**
     * Always returns true.
     */
    public boolean enableCheats(boolean enabled) {
        this.enabled = enabled;
        return true;
    }

    public boolean hasCheatsEnabled() {
        return enabled;
    }

    public boolean setCheatFor(String cheat, boolean on) {
        // Returns whether the set changed.
        return on ? cheats.add(cheat) : cheats.remove(cheat);
    }

    public boolean hasCheatFor(String cheat) {
        return enabled && cheats.contains(cheat);
    }
}
