/*
 * Keeps up to 96 diagnostic events in memory, each with a pending flag, and serializes them for
 * storage under a 60 KiB bound. add validates and deduplicates by eventId, then evicts the least
 * important entries. pending selects a batch of at most six pending events by kind priority and
 * pins their ids as in flight until acknowledge or prune releases them. Events outside the
 * retention window are pruned on each read path, and decode rebuilds a journal with the same
 * validation.
 */
package com.torsanex.app.diagnostics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Byte-bounded queue of diagnostic events awaiting upload. */
public final class DiagnosticJournal {
    /**
     * Entry limit enforced by add's eviction loop and by decode.
     */
    public static final int CAPACITY = 96;
    /**
     * 48 hours; prune and CrashRecord.canUpload both use this window.
     */
    public static final long RETENTION_SECONDS = 48L * 60 * 60;

    /**
     * pending means the event still waits for upload; event holds the journal's own map for that
     * event.
     */
    private static final class Entry {
        final Map<String, Object> event;
        boolean pending;

        Entry(Map<String, Object> event, boolean pending) {
            this.event = event;
            this.pending = pending;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Event ids of the batch pending() handed out, in selection order, at most six; kept until all
     * are acknowledged or one is pruned.
     */
    private final List<String> inFlight = new ArrayList<>();

    /**
     * Encoding first validates the event, so a malformed one throws before anything changes; a
     * repeated eventId with identical content is ignored, and with different content it is
     * rejected.
     */
    public void add(Map<String, Object> event, boolean upload, long utcSeconds) {
        TelemetryClient.encodeEvents(Collections.singletonList(event), utcSeconds);
        prune(utcSeconds);
        for (Entry existing : entries) {
            Object eventId = existing.event.get("eventId");
            if (eventId.equals(event.get("eventId"))) {
                if (!existing.event.equals(event)) {
                    throw new IllegalArgumentException("diagnostic duplicate");
                }
                return;
            }
        }
        entries.add(new Entry(new LinkedHashMap<>(event), upload));
        // Removes one entry per pass until both the count and the byte budget fit; the highest
        // eviction priority goes first, ties remove the earliest index, and the event just added
        // can itself be removed.
        while (entries.size() > CAPACITY || !withinStorageBudget()) {
            int removal = -1;
            for (int index = 0; index < entries.size(); index++) {
                Entry candidate = entries.get(index);
                // Events of the in-flight batch are never evicted.
                if (inFlight.contains(candidate.event.get("eventId"))) {
                    continue;
                }
                if (removal < 0 || evictionPriority(candidate) > evictionPriority(entries.get(removal))) {
                    removal = index;
                }
            }
            entries.remove(removal);
        }
    }

    /**
     * Drops events at least 48 hours old or more than 5 minutes ahead; if that removes any
     * in-flight event, the whole batch is released so pending selects a new one.
     */
    public void prune(long utcSeconds) {
        entries.removeIf(entry -> {
            long epoch = ((Number) entry.event.get("epochSeconds")).longValue();
            return epoch <= utcSeconds - RETENTION_SECONDS || epoch > utcSeconds + 5L * 60;
        });
        if (inFlight.stream().anyMatch(id -> entries.stream().noneMatch(entry -> id.equals(entry.event.get("eventId"))))) {
            inFlight.clear();
        }
    }

    /**
     * Events stay stored for export; only their upload state and the current batch are dropped.
     */
    public void discardPending() {
        for (Entry entry : entries) {
            entry.pending = false;
        }
        inFlight.clear();
    }

    /** Returns the in-flight batch; it stays fixed until it is acknowledged. */
    public List<Map<String, Object>> pending(long utcSeconds) {
        // Sorts by kind priority; List.sort is stable, so crashes lead and events of equal kind
        // keep insertion order.
        prune(utcSeconds);
        List<Map<String, Object>> batch = new ArrayList<>();
        List<Entry> ordered = new ArrayList<>(entries);
        ordered.sort(java.util.Comparator.comparingInt(e -> priority(e.event)));
        // A new batch is selected only when none is in flight; otherwise the pinned ids are reused
        // unchanged.
        if (inFlight.isEmpty()) {
            for (Entry entry : ordered) {
                if (!entry.pending) {
                    continue;
                }
                // Stop at the first event that would make the batch too large to encode.
                List<Map<String, Object>> candidate = new ArrayList<>(batch);
                candidate.add(entry.event);
                try {
                    TelemetryClient.encodeEvents(candidate, utcSeconds);
                } catch (IllegalArgumentException oversized) {
                    break;
                }
                batch.add(entry.event);
                inFlight.add((String) entry.event.get("eventId"));
                // Six events is the batch ceiling, the same limit decode enforces on stored
                // in-flight ids.
                if (inFlight.size() == 6) {
                    break;
                }
            }
        }
        // Rebuilds the result in inFlight order as copies, skipping ids already acknowledged, so a
        // partly acknowledged batch returns only its remainder.
        batch.clear();
        for (String eventId : inFlight) {
            for (Entry entry : entries) {
                if (!eventId.equals(entry.event.get("eventId")) || !entry.pending) {
                    continue;
                }
                batch.add(new LinkedHashMap<>(entry.event));
                if (batch.size() == 6) {
                    break;
                }
            }
        }
        return batch;
    }

    /**
     * Lower numbers are selected first: crash 0, error 1, phase 2, network 3, any other kind 4.
     */
    private static int priority(Map<String, Object> event) {
        String kind = (String) event.get("kind");
        if ("crash".equals(kind)) return 0;
        if ("error".equals(kind)) return 1;
        if ("phase".equals(kind)) return 2;
        if ("network".equals(kind)) return 3;
        return 4;
    }

    /**
     * Non-pending entries score 5, above every kind; among pending ones, unknown kinds go before
     * network, phase, error and crash.
     */
    private static int evictionPriority(Entry entry) {
        // Events that are no longer pending are evicted first.
        return entry.pending ? priority(entry.event) : 5;
    }

    /**
     * Any accepted event stops being pending. The batch clears once all of its ids are accepted,
     * in one call or several; after a partial acknowledgement, pending() returns the rest of it.
     */
    public void acknowledge(List<Map<String, Object>> accepted) {
        // Matches by eventId only, so any retained event with an accepted id stops being pending
        // whether or not it is in the batch; unknown ids are ignored.
        java.util.Set<Object> identifiers = new java.util.HashSet<>();
        for (Map<String, Object> event : accepted) {
            identifiers.add(event.get("eventId"));
        }
        for (Entry entry : entries) {
            if (identifiers.contains(entry.event.get("eventId"))) {
                entry.pending = false;
            }
        }
        if (inFlight.stream().noneMatch(id -> entries.stream().anyMatch(
                entry -> entry.pending && id.equals(entry.event.get("eventId"))))) {
            inFlight.clear();
        }
    }

    /** Exports all retained events as a single array. */
    public byte[] export(long utcSeconds) {
        prune(utcSeconds);
        StringBuilder builder = new StringBuilder("[");
        for (Entry entry : entries) {
            // A comma is needed only once the builder holds more than the opening bracket.
            if (builder.length() > 1) {
                builder.append(',');
            }
            String one = new String(TelemetryClient.encodeEvents(
                    Collections.singletonList(entry.event), utcSeconds), StandardCharsets.US_ASCII);
            // Strips the first and last characters of each one-event encoding, the enclosing
            // brackets, so pieces [a] and [b] join as [a,b].
            builder.append(one, 1, one.length() - 1);
        }
        return builder.append(']').toString().getBytes(StandardCharsets.US_ASCII);
    }

    public byte[] encode() throws IOException {
        byte[] stored = serialize();
        // Refuses output over 60 KiB, the same bound decode enforces on input.
        if (stored.length > 60 * 1024) {
            throw new IOException("diagnostic bound");
        }
        return stored;
    }

    private boolean withinStorageBudget() {
        try {
            // Leaves 204 bytes of headroom below the 60 KiB limit.
            return serialize().length <= 60 * 1024 - 204;
        } catch (IOException impossible) {
            throw new IllegalStateException("diagnostic encoding", impossible);
        }
    }

    /**
     * Version 2 layout: entry count, then for each entry its pending flag and fields as
     * CrashRecord writes them, then the count and list of in-flight ids.
     */
    private byte[] serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(2);
            out.writeInt(entries.size());
            for (Entry entry : entries) {
                out.writeBoolean(entry.pending);
                out.writeInt(entry.event.size());
                for (Map.Entry<String, Object> field : entry.event.entrySet()) {
                    out.writeUTF(field.getKey());
                    out.writeBoolean(field.getValue() instanceof Number);
                    if (field.getValue() instanceof Number) {
                        out.writeLong(((Number) field.getValue()).longValue());
                    } else {
                        out.writeUTF((String) field.getValue());
                    }
                }
            }
            out.writeInt(inFlight.size());
            for (String eventId : inFlight) {
                out.writeUTF(eventId);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Accepts versions 1 and 2 only; each event must have 5 to FIELDS.size() + 24 fields with
     * unique keys, and stray trailing bytes are rejected.
     */
    public static DiagnosticJournal decode(byte[] stored, long utcSeconds) throws IOException {
        if (stored.length > 60 * 1024) {
            throw new IOException("diagnostic bound");
        }
        DiagnosticJournal journal = new DiagnosticJournal();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored))) {
            int version = in.readInt();
            if (version != 1 && version != 2) {
                throw new IOException("diagnostic version");
            }
            int count = in.readInt();
            if (count < 0 || count > CAPACITY) {
                throw new IOException("diagnostic bound");
            }
            for (int index = 0; index < count; index++) {
                boolean upload = in.readBoolean();
                int fieldCount = in.readInt();
                if (fieldCount < 5 || fieldCount > PathDiagnostics.FIELDS.size() + 24) {
                    throw new IOException("diagnostic bound");
                }
                Map<String, Object> event = new LinkedHashMap<>();
                for (int field = 0; field < fieldCount; field++) {
                    String key = in.readUTF();
                    Object value = in.readBoolean() ? (Object) in.readLong() : (Object) in.readUTF();
                    if (event.put(key, value) != null) {
                        throw new IOException("diagnostic duplicate");
                    }
                }
                // Decoded numbers are always Long, so any other value means epochSeconds was
                // stored as a string or is absent.
                Object epoch = event.get("epochSeconds");
                if (!(epoch instanceof Long)) {
                    throw new IOException("diagnostic epoch");
                }
                // Validates against the event's own time rather than the load time; events outside
                // the window are removed by the final prune.
                TelemetryClient.encodeEvents(Collections.singletonList(event), (Long) epoch);
                journal.entries.add(new Entry(event, upload));
            }
            // Version 1 journals carry no batch state; their events are no longer pending.
            if (version == 2) {
                int inFlightCount = in.readInt();
                if (inFlightCount < 0 || inFlightCount > 6) {
                    throw new IOException("diagnostic batch bound");
                }
                for (int index = 0; index < inFlightCount; index++) {
                    String eventId = in.readUTF();
                    // Each restored in-flight id must be unique and name a pending entry, so the
                    // batch points only at events pending() can return.
                    if (journal.inFlight.contains(eventId) || journal.entries.stream().noneMatch(
                            entry -> entry.pending && eventId.equals(entry.event.get("eventId")))) {
                        throw new IOException("diagnostic batch rejected");
                    }
                    journal.inFlight.add(eventId);
                }
            } else {
                journal.discardPending();
            }
            if (in.read() != -1) {
                throw new IOException("diagnostic trailing bytes");
            }
        } catch (IllegalArgumentException error) {
            // Validation failures from the encoder become IOException, matching the other decode
            // errors.
            throw new IOException("diagnostic rejected");
        }
        // Pruned after loading, which also releases the batch if any of its events has expired.
        journal.prune(utcSeconds);
        return journal;
    }
}
