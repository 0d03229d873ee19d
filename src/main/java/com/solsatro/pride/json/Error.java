/*
 * Gson model of an error reply whose message key holds a list of texts.
 */
package com.solsatro.pride.json;

import java.util.List;

public class Error {

    private List<String> message;

    public List<String> getMessage() {
        return message;
    }
}
