package com.briritix.smsmanager.command;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for decoding HTML entities.
 */
public final class HtmlEntityDecoder {

    /**
     * Decodes any numeric HTML entities (i.e., the
     * entities of the format {@code &#[0123456789]{1,7};}).
     *
     * @param text The text possibly containing HTML entity-encoded text.
     * @return The given text with only the numerical entities decoded.
     */
    public static CharSequence decodeNumericEntities(CharSequence text) {
        // A null or empty text is returned unchanged.
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        final Matcher entityMatcher = entityPattern.matcher(text);
        final StringBuffer decodedLine = new StringBuffer();

        while (entityMatcher.find()) {
            final String entity = entityMatcher.group();
            // The slice drops the leading "&#" and trailing ";". Decoded text is quoted because
            // appendReplacement would otherwise read '$' and '\' as group references.
            entityMatcher.appendReplacement(decodedLine, Matcher.quoteReplacement(codePointToString(
                    entity.substring(2, entity.length() - 1))));
        }

        // Return the decoded string
        entityMatcher.appendTail(decodedLine);
        return decodedLine.toString();
    }

    /**
     * Returns the string for the specified code point sequence element.
     *
     * @param codePoint The code point sequence element, expected to be
     *        {@code [0123456789]{1,7}}.
     * @return The character for the parsed code point. If {@code > Character.MAX_VALUE},
     *         it is represented as a surrogate pair; all other code
     *         points are represented as a single character. If the string
     *         cannot be parsed as an integer or lies beyond the Unicode range,
     *         the given digits are simply echoed.
     */
    private static String codePointToString(String codePoint) {
        try{
            // At most seven digits, so the value is at most 9,999,999 and always fits an int.
            final int decimalValue = Integer.valueOf(codePoint);
            // Code points of the Basic Multilingual Plane fit into a single char
            if (decimalValue <= 0xFFFF) {
                return String.valueOf((char)decimalValue);
            } else if (0x10FFFF >= decimalValue) {
                // Code point outside of the BMP, so split into surrogate pair
                final int cpDecomposed = decimalValue - 0x010000;
                return String.valueOf((char)((cpDecomposed>>0xA) + 0xD800)) +
                        String.valueOf((char)((cpDecomposed &0x3FF) + 0xDC00));
            }
        } catch (NumberFormatException nfe) {
            // Echo the original sequence since it cannot be decoded
        }

        // No translation done; simply return the original sequence.
        return codePoint;
    }

    // Pattern used to match numeric entities
    private static final Pattern entityPattern = Pattern.compile("&#([0-9]{1,7});");

}
