// Stand-in for the SIP/media engine's Config: an in-memory key-value store by section and key; no file.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class Config {
    private final Map<String, Map<String, String>> sections = new HashMap<>();
    private boolean synced = true;

    Config() {
    }

    public synchronized void setString(String section, String key, String value) {
        sections.computeIfAbsent(section, s -> new HashMap<>()).put(key, value);
        synced = false;
    }

    public synchronized String getString(String section, String key, String defaultValue) {
        Map<String, String> values = sections.get(section);
        if (values == null || !values.containsKey(key)) {
            return defaultValue;
        }
        return values.get(key);
    }

    public void setInt(String section, String key, int value) {
        setString(section, key, Integer.toString(value));
    }

    public int getInt(String section, String key, int defaultValue) {
        String value = getString(section, key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setBool(String section, String key, boolean value) {
        setString(section, key, value ? "1" : "0");
    }

    public boolean getBool(String section, String key, boolean defaultValue) {
        String value = getString(section, key, null);
        if (value == null) {
            return defaultValue;
        }
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    /**
     * Only marks the store as synced; the library's Config.sync writes the values out to its
     * configuration file, and this stub has no file.
     */
    public synchronized void sync() {
        synced = true;
    }
}
