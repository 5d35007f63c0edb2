/*
 * Lists the stored language codes; fromValue maps an ordinal back, giving NONE for anything
 * outside 0 to 3.
 */
package com.jalrevex.math.module;

public enum Language {
    NONE,
    CHINESE,
    ENGLISH,
    MISC;

    public static Language fromValue(int value) {
        for (Language language : values()) {
            if (language.ordinal() == value) {
                return language;
            }
        }
        return NONE;
    }
}
