package com.torsanex.app.diagnostics;

/**
 * Declares no fields, constructors or methods.
 */
public final class Diagnostics$$ExternalSyntheticBackport2 {}
