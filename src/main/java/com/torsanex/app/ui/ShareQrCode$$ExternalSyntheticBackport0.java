package com.torsanex.app.ui;

/**
 * Declares no members, so it adds no behaviour of its own.
 */
public final class ShareQrCode$$ExternalSyntheticBackport0 {
}
