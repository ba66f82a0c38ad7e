/*
 * Wraps one crash event with the installation binding it belongs to and an upload flag, and stores
 * it in a small versioned binary form. The constructor validates the event through
 * TelemetryClient's encoder, so decode can only return records that pass the same checks.
 * canUpload then gates a stored record on consent, enrollment, a matching binding and the
 * journal's retention window.
 */
package com.torsanex.app.diagnostics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Bounded crash event envelope persisted for a later upload. */
public final class CrashRecord {
    /**
     * Either empty or exactly 64 lowercase hex characters; an empty binding can never upload.
     */
    public final String binding;
    public final boolean uploadAllowed;
    public final Map<String, Object> event;

    public CrashRecord(String binding, boolean uploadAllowed, Map<String, Object> event) {
        if (binding == null || !binding.matches("(?:[a-f0-9]{64})?") || !"crash".equals(event.get("kind"))) {
            throw new IllegalArgumentException();
        }
        // The encoded result is discarded; the call only validates the event, and a missing or
        // non-numeric epochSeconds also fails here.
        TelemetryClient.encodeEvents(Collections.singletonList(event),
                ((Number) event.get("epochSeconds")).longValue());
        this.binding = binding;
        this.uploadAllowed = uploadAllowed;
        // Copies into a LinkedHashMap so encode writes fields in the caller's order and later
        // changes to the caller's map do not reach the record.
        this.event = Collections.unmodifiableMap(new LinkedHashMap<>(event));
    }

    public byte[] encode() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Layout: version 1, binding, upload flag, field count, then for each field a key, a
            // numeric tag, and either a long or a UTF string.
            out.writeInt(1);
            out.writeUTF(binding);
            out.writeBoolean(uploadAllowed);
            out.writeInt(event.size());
            for (Map.Entry<String, Object> field : event.entrySet()) {
                out.writeUTF(field.getKey());
                // Any Number is written as a long, so decode always yields Long values; any other
                // value must be a String or the cast fails.
                out.writeBoolean(field.getValue() instanceof Number);
                if (field.getValue() instanceof Number) {
                    out.writeLong(((Number) field.getValue()).longValue());
                } else {
                    out.writeUTF((String) field.getValue());
                }
            }
        }
        // Checked after writing, so an oversized record throws IOException and never reaches
        // storage.
        if (bytes.size() > 4096) {
            throw new IOException("crash bound");
        }
        return bytes.toByteArray();
    }

    public static CrashRecord decode(byte[] stored) throws IOException {
        if (stored.length > 4096) {
            throw new IOException("crash bound");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored))) {
            if (in.readInt() != 1) {
                throw new IOException("crash version");
            }
            String binding = in.readUTF();
            boolean uploadAllowed = in.readBoolean();
            int count = in.readInt();
            // The field count must lie between 5 and 23, which bounds the loop before any field is
            // read.
            if (count < 5 || count > 23) {
                throw new IOException("crash bound");
            }
            Map<String, Object> event = new LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                String key = in.readUTF();
                Object value = in.readBoolean() ? (Object) in.readLong() : (Object) in.readUTF();
                // A repeated key rejects the record instead of silently overwriting the earlier
                // value.
                if (event.put(key, value) != null) {
                    throw new IOException("crash duplicate");
                }
            }
            // Any byte left after the last field rejects the record.
            if (in.read() != -1) {
                throw new IOException("crash trailing");
            }
            return new CrashRecord(binding, uploadAllowed, event);
        } catch (RuntimeException error) {
            // Runtime failures from the constructor's checks, such as a bad binding, a wrong kind
            // or a non-numeric epoch, surface as IOException.
            throw new IOException("crash rejected");
        }
    }

    /**
     * Needs consent, enrollment, a nonempty binding equal to the active one, and an epoch newer
     * than 48 hours ago and at most 5 minutes ahead; with now at 1000000, epoch 827200 fails and
     * 827201 passes.
     */
    public boolean canUpload(
            String activeBinding, boolean enrolledInstallation, long utcSeconds) {
        long epoch = ((Number) event.get("epochSeconds")).longValue();
        return uploadAllowed && enrolledInstallation && !binding.isEmpty() && binding.equals(activeBinding)
                && epoch > utcSeconds - DiagnosticJournal.RETENTION_SECONDS && epoch <= utcSeconds + 5L * 60;
    }
}
