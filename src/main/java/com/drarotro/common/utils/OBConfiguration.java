/*
 * Wraps the injected Typesafe Config as one shared instance. getString returns the given default
 * when the key is absent, where Config.getString alone would throw.
 */
package com.drarotro.common.utils;

import com.typesafe.config.Config;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Read access to the application configuration.
 */
@Singleton
public class OBConfiguration {

    private final Config config;

    @Inject
    public OBConfiguration(Config config) {
        this.config = config;
    }

    public String getString(String key, String defaultValue) {
        return config.hasPath(key) ? config.getString(key) : defaultValue;
    }

    public Config getConfig() {
        return config;
    }
}
