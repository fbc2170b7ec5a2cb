package com.bririzo.ui.utils;

import android.text.InputFilter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji handling for text typed into annotations, which PDF fonts cannot show.
 */
public class CPDFEditTextUtils {
    /**
     * Emoji and pictographs, flags, tags, and the joiners, variation selectors and keycap marks
     * that build emoji sequences.
     */
    public static final Pattern COMPREHENSIVE_EMOJI_PATTERN = Pattern.compile(
            "[\\x{1F000}-\\x{1FAFF}\\x{2300}-\\x{23FF}\\x{2600}-\\x{27BF}\\x{2B00}-\\x{2BFF}"
                    + "\\x{3030}\\x{303D}\\x{3297}\\x{3299}\\x{200D}\\x{20E3}\\x{FE0E}\\x{FE0F}\\x{E0020}-\\x{E007F}]");

    /**
     * An input filter that drops emoji from the typed text.
     */
    public static InputFilter emojiFilter() {
        return (source, start, end, dest, dstart, dend) -> {
            Matcher matcher = COMPREHENSIVE_EMOJI_PATTERN.matcher(source.subSequence(start, end));
            // null keeps the input unchanged.
            return matcher.find() ? matcher.replaceAll("") : null;
        };
    }
}
