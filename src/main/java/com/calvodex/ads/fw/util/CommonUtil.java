package com.calvodex.ads.fw.util;

import com.adventnet.persistence.Persistence;

/**
 * Hands out the server's persistence, one instance for the whole module.
 */
public class CommonUtil {

    private static final Persistence PERSISTENCE = new Persistence();

    private CommonUtil() {
    }

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }
}
