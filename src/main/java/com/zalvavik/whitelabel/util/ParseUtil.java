package com.zalvavik.whitelabel.util;

/**
 * Number parsing that gives a default (or null) instead of throwing.
 */
public class ParseUtil {

    /**
     * Gives the number, or defaultValue when the text is not one. With showError the failure is
     * logged.
     */
    public static Float parseFloat(String text, Float defaultValue, boolean showError) {
        try {
            return Float.valueOf(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            if (showError) {
                LogUtil.log("ParseUtil", "not a float: " + text);
            }
            return defaultValue;
        }
    }

    /**
     * Gives the whole number, or null when the text is not one.
     */
    public static Integer parseInt(String text, boolean showError) {
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            if (showError) {
                LogUtil.log("ParseUtil", "not an int: " + text);
            }
            return null;
        }
    }

    /**
     * Gives the number, or null when the text is not one.
     */
    public static Double parseDouble(String text, boolean showError) {
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            if (showError) {
                LogUtil.log("ParseUtil", "not a double: " + text);
            }
            return null;
        }
    }

    /**
     * Gives the whole number, or 0 when the text is missing, not a number or negative.
     */
    public static int parseIntUnsigned(String text) {
        Integer value = parseInt(text, false);
        return value == null || value < 0 ? 0 : value;
    }
}
