/*
 * Calls the native, naive and retired owner cleanups in that fixed order, whatever each returns.
 * The tun cleanup runs last and only if the first three all returned true, because &&
 * short-circuits.
 */
package com.torsanex.app.transport.nativecore;

import java.util.function.BooleanSupplier;

final class NativeCleanupSequence {
    static boolean close(BooleanSupplier nativeOwner, BooleanSupplier naiveOwner,
            BooleanSupplier retiredOwner, BooleanSupplier tunOwner) {
        final boolean nativeClosed = nativeOwner.getAsBoolean();
        final boolean naiveClosed = naiveOwner.getAsBoolean();
        final boolean retiredClosed = retiredOwner.getAsBoolean();
        return nativeClosed && naiveClosed && retiredClosed && tunOwner.getAsBoolean();
    }
}
