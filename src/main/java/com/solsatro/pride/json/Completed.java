package com.solsatro.pride.json;

/**
 * The flag that every API reply carries.
 */
public class Completed {

    /**
     * Gson matches fields by name, so this must stay isCompleted to read the reply's key.
     */
    private boolean isCompleted;

    public boolean isIsCompleted() {
        return isCompleted;
    }
}
