// Stand-in for the framework's persistence settings: <server.home>/conf/database_params.conf (url, username, password, DBName).
package com.adventnet.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class PersistenceInitializer {
    private static Properties properties;

    private PersistenceInitializer() {
    }

    public static synchronized Properties getDefaultDBProps() {
        if (properties == null) {
            File file = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf");
            Properties loaded = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                loaded.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + file, e);
            }
            properties = loaded;
        }
        return properties;
    }

    /** null when the key is not set. */
    public static String getConfigurationValue(String key) {
        return getDefaultDBProps().getProperty(key);
    }
}
