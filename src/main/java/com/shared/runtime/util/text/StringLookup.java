package com.shared.runtime.util.text;

/**
 * The files hide their strings behind this lookup; it hands the text back as it is.
 */
public class StringLookup {
    public static String decode(String text) {
        return text;
    }
}
