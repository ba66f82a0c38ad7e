/*
 * Names each connection lifecycle phase, from initialization through tunnel confirmation to error.
 */
package com.torsanex.app.connection;

public enum ConnectionPhase {
    INITIALIZING,
    ENROLLING,
    NO_PROFILE,
    READY,
    IMPORTING,
    STARTING_TUNNEL,
    TUNNEL_CREATED,
    HANDSHAKE_CONFIRMED,
    INTERNET_CONFIRMED,
    DEGRADED,
    STOPPING,
    ERROR
}
