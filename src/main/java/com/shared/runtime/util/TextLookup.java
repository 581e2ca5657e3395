package com.shared.runtime.util;

/**
 * The files hide their strings behind this lookup; it hands the text back as it is.
 */
public class TextLookup {
    public static String decode(String text) {
        return text;
    }
}
