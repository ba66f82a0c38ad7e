// Stand-in for the AmneziaWG library's Tunnel: a named tunnel told of its state changes.
package org.amnezia.awg.backend;

public interface Tunnel {
    enum State { DOWN, UP }

    String getName();

    void onStateChange(State newState);
}
