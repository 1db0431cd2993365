package com.calvodex.ads.fw.anomalydetection.util;

import java.util.Map;

/**
 * Fills the {NAME} placeholders of a pattern with the map's values.
 */
public class MapFormat {

    private MapFormat() {
    }

    /**
     * A placeholder whose name is not in the map stays as it is.
     */
    public static String format(String pattern, Map<String, Object> keys) {
        String result = pattern;
        for (Map.Entry<String, Object> entry : keys.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return result;
    }
}
