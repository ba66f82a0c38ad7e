/*
 * Keeps a bounded, time-ordered list of refresh attempts and serializes it to a strict ASCII text
 * form. add validates ranges, prunes relative to the new entry's time, keeps times from going
 * below the last entry, and trims to CAPACITY by dropping the oldest. decode checks the format and
 * replays each stored line through add, so a decoded journal obeys the same rules. Methods
 * touching the list are synchronized, and entries returns an unmodifiable copy.
 */
package com.torsanex.app.enrollment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Bounded local trail of signed-routing refresh attempts. */
public final class RoutingUpdateJournal {
    public static final int CAPACITY = 96;
    /**
     * 30 days in seconds; entries older than this relative to the reference time are dropped.
     */
    public static final long RETENTION = 30L * 24 * 60 * 60;

    public static final class Entry {
        public final long epoch;
        public final long previousVersion;
        public final long availableVersion;
        public final RoutingCatalogUpdater.Outcome outcome;

        private Entry(long epoch, long previousVersion, long availableVersion,
                RoutingCatalogUpdater.Outcome outcome) {
            this.epoch = epoch;
            this.previousVersion = previousVersion;
            this.availableVersion = availableVersion;
            this.outcome = outcome;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public synchronized void add(long epoch, long previousVersion, long availableVersion,
            RoutingCatalogUpdater.Outcome outcome) {
        if (epoch < 0 || epoch > 999_999_999_999L || previousVersion < 0
                || previousVersion > 999_999_999_999L || availableVersion < 0
                || availableVersion > 999_999_999_999L || outcome == null)
            throw new IllegalArgumentException("routing receipt rejected");
        prune(epoch);
        if (!entries.isEmpty())
            epoch = Math.max(epoch, entries.get(entries.size() - 1).epoch);
        entries.add(new Entry(epoch, previousVersion, availableVersion, outcome));
        while (entries.size() > CAPACITY) entries.remove(0);
    }

    private void prune(long now) {
        // Also drops entries more than 30 s ahead of now, so a backward clock jump removes them.
        entries.removeIf(entry -> entry.epoch < now - RETENTION
                || entry.epoch > now + 30);
    }

    public synchronized List<Entry> entries(long now) {
        prune(now);
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public synchronized byte[] encode() {
        StringBuilder output = new StringBuilder("routing-receipts-v1\n");
        for (Entry entry : entries) {
            output.append(entry.epoch).append('\t')
                    .append(entry.previousVersion).append('\t')
                    .append(entry.availableVersion).append('\t')
                    .append(entry.outcome.name()).append('\n');
        }
        // Each line holds three numbers of at most 12 digits and an outcome name, so 96 lines stay
        // well under the 16 KiB decode limit.
        return output.toString().getBytes(StandardCharsets.US_ASCII);
    }

    public static RoutingUpdateJournal decode(byte[] encoded, long now)
            throws IOException {
        try {
            if (encoded == null || encoded.length > 16 * 1024)
                throw new IllegalArgumentException();
            String text = new String(encoded, StandardCharsets.US_ASCII);
            // Non-ASCII bytes decode to a replacement character that re-encodes differently, so
            // this round trip rejects them.
            if (!Arrays.equals(encoded, text.getBytes(StandardCharsets.US_ASCII)))
                throw new IllegalArgumentException();
            String[] lines = text.split("\n", -1);
            // The header, up to 96 entry lines and the empty piece after the final newline give 2
            // to 98 pieces.
            if (lines.length < 2 || lines.length > CAPACITY + 2
                    || !lines[0].equals("routing-receipts-v1")
                    || !lines[lines.length - 1].isEmpty())
                throw new IllegalArgumentException();
            RoutingUpdateJournal journal = new RoutingUpdateJournal();
            long previous = -1;
            for (int index = 1; index < lines.length - 1; index++) {
                String[] fields = lines[index].split("\t", -1);
                if (fields.length != 4) throw new IllegalArgumentException();
                for (int value = 0; value < 3; value++)
                    if (!fields[value].matches("0|[1-9][0-9]{0,11}"))
                        throw new IllegalArgumentException();
                long epoch = Long.parseLong(fields[0]);
                // Stored epochs must not decrease, matching what add writes.
                if (epoch < previous) throw new IllegalArgumentException();
                previous = epoch;
                // Outcome.valueOf throws IllegalArgumentException on an unknown name, which
                // becomes the IOException below.
                journal.add(epoch, Long.parseLong(fields[1]), Long.parseLong(fields[2]),
                        RoutingCatalogUpdater.Outcome.valueOf(fields[3]));
            }
            // Entries past retention at the current time are dropped after loading.
            journal.prune(now);
            return journal;
        } catch (IllegalArgumentException error) {
            throw new IOException("routing journal rejected");
        }
    }
}
