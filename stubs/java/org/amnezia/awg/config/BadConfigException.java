// Stand-in for the AmneziaWG library's BadConfigException: a config text that does not parse.
package org.amnezia.awg.config;

public final class BadConfigException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String key;

    public BadConfigException(String key) {
        super(key == null ? "invalid config structure" : "invalid value for " + key);
        this.key = key;
    }

    /** The key whose value was refused, or null for a structural fault. */
    public String getKey() {
        return key;
    }
}
