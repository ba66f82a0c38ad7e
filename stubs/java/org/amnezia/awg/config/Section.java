// Stand-in helper for the AmneziaWG library's config parsing: the "Key = Value" lines of one section.
package org.amnezia.awg.config;

import org.amnezia.awg.crypto.Key;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

final class Section {
    private Section() {
    }

    /**
     * Values by their canonical key, in the order read. Keys match case-insensitively; a list key
     * may repeat and its values are joined, any other key appears once.
     */
    static Map<String, String> read(Iterable<? extends CharSequence> lines, List<String> keys,
            Set<String> lists) throws BadConfigException {
        Map<String, String> values = new LinkedHashMap<>();
        for (CharSequence line : lines) {
            String text = line.toString();
            int equals = text.indexOf('=');
            if (equals < 0) throw new BadConfigException(null);
            String name = text.substring(0, equals).trim();
            String key = keys.stream().filter(name::equalsIgnoreCase).findFirst()
                    .orElseThrow(() -> new BadConfigException(name));
            String value = text.substring(equals + 1).trim();
            String previous = values.put(key, value);
            if (previous != null) {
                // A repeated single-valued key is refused here, while the library's section
                // parsers set the value again for each line, so the last one wins.
                if (!lists.contains(key)) throw new BadConfigException(key);
                values.put(key, previous + ", " + value);
            }
        }
        return values;
    }

    static <T> T parse(String key, String value, Function<String, T> parser)
            throws BadConfigException {
        try {
            return parser.apply(value);
        } catch (RuntimeException invalid) {
            throw new BadConfigException(key);
        }
    }

    static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        if (value == null) return items;
        for (String item : value.split(",")) if (!item.trim().isEmpty()) items.add(item.trim());
        return items;
    }

    /** A non-negative integer, or null when the key is absent. */
    static Integer number(Map<String, String> values, String key) throws BadConfigException {
        String value = values.get(key);
        if (value == null) return null;
        int number = parse(key, value, Integer::parseInt);
        if (number < 0) throw new BadConfigException(key);
        return number;
    }

    static Boolean bool(Map<String, String> values, String key) throws BadConfigException {
        String value = values.get(key);
        if (value == null) return null;
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
            throw new BadConfigException(key);
        }
        return Boolean.parseBoolean(value);
    }

    static Key key(Map<String, String> values, String key) throws BadConfigException {
        String value = values.get(key);
        if (value == null) return null;
        try {
            return Key.fromBase64(value);
        } catch (Exception invalid) {
            throw new BadConfigException(key);
        }
    }

    /** wg-quick text: "Key = Value" lines. */
    static String quick(Map<String, String> values) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            out.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
        }
        return out.toString();
    }

    /** The UAPI name of a key: HeaderProtectionKey becomes header_protection_key. */
    static String uapi(String key) {
        return key.replaceAll("(?<=[a-z0-9])(?=[A-Z])", "_").toLowerCase(Locale.ROOT);
    }
}
