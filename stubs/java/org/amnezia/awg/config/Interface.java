// Stand-in for the AmneziaWG library's Interface: the [Interface] section of a wg-quick config with the AWG parameters.
package org.amnezia.awg.config;

import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyPair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class Interface {
    private static final List<String> KEYS = Arrays.asList("PrivateKey", "Address", "DNS", "MTU",
            "IncludedApplications", "ExcludedApplications", "ListenPort", "Jc", "Jmin", "Jmax",
            "S1", "S2", "S3", "S4", "H1", "H2", "H3", "H4", "I1", "I2", "I3", "I4", "I5",
            "HeaderProtectionKey", "RandomTrailers", "DisableCookies");
    /** Keys from ListenPort on go into the UAPI text too. */
    private static final int FIRST_UAPI_KEY = KEYS.indexOf("ListenPort");
    private static final Set<String> LISTS =
            Set.of("Address", "DNS", "IncludedApplications", "ExcludedApplications");

    private final Map<String, String> values;
    private final KeyPair keyPair;
    private final List<InetNetwork> addresses = new ArrayList<>();
    private final Integer mtu;
    private final Set<String> includedApplications;
    private final Set<String> excludedApplications;
    private final Integer[] junkSizes = new Integer[4];
    private final Key headerProtectionKey;

    private Interface(Map<String, String> values) throws BadConfigException {
        this.values = values;
        Key privateKey = Section.key(values, "PrivateKey");
        if (privateKey == null) throw new BadConfigException("PrivateKey");
        keyPair = new KeyPair(privateKey);
        for (String item : Section.list(values.get("Address"))) {
            addresses.add(Section.parse("Address", item, InetNetwork::parse));
        }
        mtu = Section.number(values, "MTU");
        // The library refuses an interface that sets both IncludedApplications and
        // ExcludedApplications; this stub keeps both sets without that check.
        includedApplications = new LinkedHashSet<>(Section.list(values.get("IncludedApplications")));
        excludedApplications = new LinkedHashSet<>(Section.list(values.get("ExcludedApplications")));
        for (String key : Arrays.asList("ListenPort", "Jc", "Jmin", "Jmax")) Section.number(values, key);
        for (int index = 0; index < 4; index++) junkSizes[index] = Section.number(values, "S" + (index + 1));
        headerProtectionKey = Section.key(values, "HeaderProtectionKey");
        Section.bool(values, "RandomTrailers");
        Section.bool(values, "DisableCookies");
    }

    /** The section's lines, without the [Interface] header. */
    public static Interface parse(Iterable<? extends CharSequence> lines) throws BadConfigException {
        return new Interface(Section.read(lines, KEYS, LISTS));
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public List<InetNetwork> getAddresses() {
        return Collections.unmodifiableList(addresses);
    }

    public Optional<Integer> getMtu() {
        return Optional.ofNullable(mtu);
    }

    public Set<String> getIncludedApplications() {
        return Collections.unmodifiableSet(includedApplications);
    }

    public Set<String> getExcludedApplications() {
        return Collections.unmodifiableSet(excludedApplications);
    }

    /** S1. */
    public Optional<Integer> getInitPacketJunkSize() {
        return Optional.ofNullable(junkSizes[0]);
    }

    /** S2. */
    public Optional<Integer> getResponsePacketJunkSize() {
        return Optional.ofNullable(junkSizes[1]);
    }

    /** S3. */
    public Optional<Integer> getCookieReplyPacketJunkSize() {
        return Optional.ofNullable(junkSizes[2]);
    }

    /** S4. */
    public Optional<Integer> getTransportPacketJunkSize() {
        return Optional.ofNullable(junkSizes[3]);
    }

    public Optional<Key> getHeaderProtectionKey() {
        return Optional.ofNullable(headerProtectionKey);
    }

    /** The section's lines without the header; Interface.parse reads them back unchanged. */
    public String toAwgQuickString() {
        return Section.quick(values);
    }

    void appendUserspace(StringBuilder out) {
        out.append("private_key=").append(keyPair.getPrivateKey().toHex()).append('\n');
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            if (KEYS.indexOf(key) < FIRST_UAPI_KEY) continue;
            String value = key.equals("HeaderProtectionKey") ? headerProtectionKey.toHex()
                    : entry.getValue().toLowerCase(java.util.Locale.ROOT);
            out.append(Section.uapi(key)).append('=').append(value).append('\n');
        }
    }
}
