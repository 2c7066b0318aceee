package app.elvodex.webservice.helpers;

import java.util.Comparator;

/**
 * One text to replace in a formula reference, with its period offset (null for a range or a bare
 * reference).
 */
public record StringReplacer(String searchString, Integer modifier) {

    /**
     * Longer search strings first, so "t-1" is removed before "t".
     */
    public static final Comparator<StringReplacer> StringReplacerComparatorDesc =
            Comparator.comparingInt((StringReplacer replacer) -> replacer.searchString().length()).reversed();
}
