/*
 * Returns one of two key strings, chosen by a public static flag any caller can set.
 */
package com.symedex.avea.util;

public class ApiKeys {
    public static boolean useAltKey = false;

    public static String getKey() {
        return useAltKey ? "ALT_API_KEY_PLACEHOLDER" : "API_KEY_PLACEHOLDER";
    }
}
