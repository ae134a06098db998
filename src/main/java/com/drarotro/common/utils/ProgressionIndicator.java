/*
 * Keeps, per caller key, an int pair in a concurrent map: index 0 counts tasks to do, index 1
 * tasks done. The add methods grow one caller's pair; getToDo and getDone sum across all callers.
 */
package com.drarotro.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts, for each caller (session and login), the tasks to do and the tasks done of one kind of work.
 */
public class ProgressionIndicator {

    /** Token resetting the progression of every caller. */
    public static final String TOTAL_RESET = "rm-rf/T0talR3set";

    private final String id;
    private final Map<String, int[]> progressions = new ConcurrentHashMap<>();

    public ProgressionIndicator(String id) {
        this.id = id;
    }

    public static String generateTokenUserID(String sessionID, String login) {
        return sessionID + "/" + login;
    }

    public String getId() {
        return id;
    }

    /**
     * Synchronized because the in-place array increment is not atomic, even though creating the
     * pair is. For example, addToDo(k, 3) then addDone(k, 1) leaves [3, 1].
     */
    public synchronized void addToDo(String tokenUserID, int count) {
        progressions.computeIfAbsent(key(tokenUserID), k -> new int[2])[0] += count;
    }

    public synchronized void addDone(String tokenUserID, int count) {
        progressions.computeIfAbsent(key(tokenUserID), k -> new int[2])[1] += count;
    }

    /**
     * TOTAL_RESET clears every caller; any other value removes only that caller's pair.
     */
    public void resetFromUser(String tokenUserID) {
        if (TOTAL_RESET.equals(tokenUserID)) {
            progressions.clear();
        } else {
            progressions.remove(key(tokenUserID));
        }
    }

    public int getToDo() {
        return progressions.values().stream().mapToInt(p -> p[0]).sum();
    }

    public int getDone() {
        return progressions.values().stream().mapToInt(p -> p[1]).sum();
    }

    /**
     * Returns the live map, not a copy, so changes made through it reach the indicator.
     */
    public Map<String, int[]> getProgressions() {
        return progressions;
    }

    /**
     * Null callers all share the single SYSTEM entry.
     */
    private static String key(String tokenUserID) {
        return tokenUserID == null ? "SYSTEM" : tokenUserID;
    }
}
