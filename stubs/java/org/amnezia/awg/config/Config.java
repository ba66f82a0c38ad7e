// Stand-in for the AmneziaWG library's Config: a wg-quick config, one [Interface] and its [Peer]s.
package org.amnezia.awg.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class Config {
    private final Interface anInterface;
    private final List<Peer> peers;

    private Config(Interface anInterface, List<Peer> peers) {
        this.anInterface = anInterface;
        this.peers = Collections.unmodifiableList(new ArrayList<>(peers));
    }

    /** Reads wg-quick text; "#" starts a comment, section headers match case-insensitively. */
    public static Config parse(Iterable<? extends CharSequence> lines) throws BadConfigException {
        // Takes lines already split, whereas the library's Config.parse reads a BufferedReader or
        // InputStream and may also throw IOException.
        List<String> interfaceLines = null;
        List<List<String>> peerLines = new ArrayList<>();
        List<String> section = null;
        for (CharSequence line : lines) {
            String text = line.toString();
            if (text.indexOf('#') >= 0) text = text.substring(0, text.indexOf('#'));
            text = text.trim();
            if (text.isEmpty()) continue;
            if (text.equalsIgnoreCase("[Interface]")) {
                if (interfaceLines != null) throw new BadConfigException(null);
                section = interfaceLines = new ArrayList<>();
            } else if (text.equalsIgnoreCase("[Peer]")) {
                section = new ArrayList<>();
                peerLines.add(section);
            } else if (section == null) {
                throw new BadConfigException(null);
            } else {
                section.add(text);
            }
        }
        if (interfaceLines == null) throw new BadConfigException(null);
        Builder builder = new Builder().setInterface(Interface.parse(interfaceLines));
        for (List<String> peer : peerLines) builder.addPeer(Peer.parse(peer));
        return builder.build();
    }

    public Interface getInterface() {
        return anInterface;
    }

    public List<Peer> getPeers() {
        return peers;
    }

    /** The UAPI "set" text for the userspace device, ending in a newline. */
    public String toAwgUserspaceString() {
        StringBuilder out = new StringBuilder();
        anInterface.appendUserspace(out);
        out.append("replace_peers=true\n");
        for (Peer peer : peers) peer.appendUserspace(out);
        return out.toString();
    }

    public static final class Builder {
        private Interface anInterface;
        private final List<Peer> peers = new ArrayList<>();

        public Builder setInterface(Interface anInterface) {
            this.anInterface = anInterface;
            return this;
        }

        public Builder addPeer(Peer peer) {
            peers.add(peer);
            return this;
        }

        public Builder addPeers(Collection<? extends Peer> more) {
            peers.addAll(more);
            return this;
        }

        public Config build() {
            if (anInterface == null) throw new IllegalArgumentException("An [Interface] section is required");
            return new Config(anInterface, peers);
        }
    }
}
