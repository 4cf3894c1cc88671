package com.mellelor.biosmartserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The service settings. They are read from the properties file whose path is the system property
 * ext.localDB.spring.config, the same file that DataProviderResolver hands to Spring. Without that
 * property the default path is used and set as the property, so both read one file.
 */
public class CommonConfiguration {
    private static final Logger LOGGER = LogManager.getLogger();
    public static final String CONFIG_PATH_PROPERTY = "ext.localDB.spring.config";
    public static final String DEFAULT_CONFIG_PATH = "config/biosmartserver.properties";
    private static CommonConfiguration sInstance;
    private final Properties mProperties = new Properties();

    private CommonConfiguration() {
        // The path is read once, on the first get(); changing the system property later does not
        // reload the settings.
        String path = System.getProperty(CONFIG_PATH_PROPERTY);
        if (path == null) {
            path = DEFAULT_CONFIG_PATH;
            // Set before Spring reads it, so both sides use the default file.
            System.setProperty(CONFIG_PATH_PROPERTY, path);
        }
        try (InputStream in = new FileInputStream(path)) {
            mProperties.load(in);
            LOGGER.info("Settings read from " + path);
        } catch (IOException e) {
            LOGGER.error("Unable to read settings from " + path, e);
        }
    }

    /**
     * Synchronized so that first calls from several threads build one instance and read the file
     * once.
     */
    public static synchronized CommonConfiguration get() {
        if (sInstance == null) {
            sInstance = new CommonConfiguration();
        }
        return sInstance;
    }

    /**
     * Returns null when the settings have no such key.
     */
    @Nullable
    public String getProperty(@NotNull String key) {
        return mProperties.getProperty(key);
    }
}
