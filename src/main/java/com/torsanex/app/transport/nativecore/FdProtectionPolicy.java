/*
 * Runs the steps that protect one socket descriptor in order: check the network, duplicate the
 * descriptor, protect the duplicate, bind it, then check the network again. The duplicate is
 * closed on every exit from the try block.
 */
package com.torsanex.app.transport.nativecore;

import java.io.IOException;
import java.util.Objects;

final class FdProtectionPolicy {
    interface Duplicate extends AutoCloseable {
        int fd();

        @Override
        void close() throws IOException;
    }

    interface Operations {
        boolean networkUsable();

        Duplicate duplicate(int borrowedFd) throws IOException;

        boolean protect(int duplicatedFd);

        void bind(Duplicate duplicate) throws IOException;
    }

    private final Operations operations;
    /**
     * Volatile so that an invalidate from another thread is seen by a protect call already under
     * way. The flag is checked again between steps.
     */
    private volatile boolean invalidated;

    FdProtectionPolicy(Operations operations) {
        this.operations = Objects.requireNonNull(operations);
    }

    /**
     * Reports failure as false instead of throwing. That covers a negative descriptor, an unusable
     * network, a null or negative duplicate, a refused protect, and any IOException or
     * RuntimeException from the operations.
     */
    boolean protect(int borrowedFd) {
        if (invalidated || borrowedFd < 0) {
            return false;
        }
        try {
            if (!operations.networkUsable() || invalidated) {
                return false;
            }
            try (Duplicate duplicate = operations.duplicate(borrowedFd)) {
                if (duplicate == null || duplicate.fd() < 0 || invalidated) {
                    return false;
                }
                if (!operations.protect(duplicate.fd()) || invalidated) {
                    return false;
                }
                operations.bind(duplicate);
                // Checking again after the bind catches a network that was lost while binding.
                return operations.networkUsable() && !invalidated;
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    void invalidate() {
        invalidated = true;
    }
}
