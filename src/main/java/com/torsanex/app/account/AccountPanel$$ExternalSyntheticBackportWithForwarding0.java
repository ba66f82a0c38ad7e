package com.torsanex.app.account;

/**
 * Final class that declares no fields, methods or constructors.
 */
public final /* synthetic */ class AccountPanel$$ExternalSyntheticBackportWithForwarding0 {
}
