/*
 * Provides the canonical line format, base64 and P-256 signature helpers shared by enrollment and
 * routing messages. encode and decode map between ordered field=value lines and a map; decode
 * re-encodes its result and requires identical bytes, so each message has exactly one accepted
 * encoding, and unb64 holds base64 to the same rule. p256 and verify handle keys and ECDSA
 * signatures. Format errors throw the shared IllegalArgumentException from invalid.
 */
package com.torsanex.app.enrollment;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/** Canonical bounded protocol helpers shared by enrollment and manifests. */
public final class Wire {
    public static final int MAX_REQUEST = 8 * 1024;
    public static final int MAX_RESPONSE = 16 * 1024;

    static final String[] PROOF = {"action", "identity", "awg", "nonce", "expires"};
    static final String[] MANIFEST = {"schema", "audience", "device", "awg", "peer",
            "state", "version", "issued", "expires", "profile"};
    static final String[] ENVELOPE = {"payload", "signature"};
    static final byte[] PROOF_DOMAIN = "torsanex.enrollment.v1\n"
            .getBytes(StandardCharsets.US_ASCII);
    static final byte[] MANIFEST_DOMAIN = "torsanex.manifest.v1\n"
            .getBytes(StandardCharsets.US_ASCII);

    private Wire() {}

    public static byte[] encode(String[] fields, Map<String, String> values) {
        // A key outside the fields list makes some field lookup return null and fail below, since
        // the sizes must match.
        if (values.size() != fields.length) throw invalid();
        StringBuilder output = new StringBuilder();
        for (String field : fields) {
            String value = values.get(field);
            // Values may be empty but hold only printable ASCII without spaces, so they cannot
            // contain the line separator.
            if (value == null || !value.matches("[\\x21-\\x7e]*")) throw invalid();
            output.append(field).append('=').append(value).append('\n');
        }
        return output.toString().getBytes(StandardCharsets.US_ASCII);
    }

    public static Map<String, String> decode(byte[] input, String[] fields, int max) {
        if (input.length > max) throw invalid();
        String[] lines = new String(input, StandardCharsets.US_ASCII).split("\n", -1);
        // A trailing newline is required; e.g. two fields give "payload=a", "signature=b" and a
        // final empty piece.
        if (lines.length != fields.length + 1 || !lines[fields.length].isEmpty()) throw invalid();
        Map<String, String> values = new LinkedHashMap<>();
        for (int index = 0; index < fields.length; index++) {
            if (!lines[index].startsWith(fields[index] + "=")) throw invalid();
            // The value is everything after the field= prefix, so it may contain further '='
            // characters.
            values.put(fields[index], lines[index].substring(fields[index].length() + 1));
        }
        // Re-encoding catches non-ASCII bytes, spaces or control characters that the line split
        // let through.
        if (!Arrays.equals(input, encode(fields, values))) throw invalid();
        return values;
    }

    public static String b64(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    public static byte[] unb64(String value, int max) {
        // (max*4+2)/3 is the unpadded base64 length of max bytes; e.g. max 80 allows 107
        // characters.
        if (value == null || value.length() > (max * 4 + 2) / 3
                || !value.matches("[A-Za-z0-9_-]*")) throw invalid();
        try {
            byte[] output = Base64.getUrlDecoder().decode(value);
            // The round trip rejects alternate spellings of the same bytes, so one text maps to
            // each value.
            if (output.length > max || !b64(output).equals(value)) throw invalid();
            return output;
        } catch (IllegalArgumentException error) {
            throw invalid();
        }
    }

    static PublicKey p256(byte[] spki) throws GeneralSecurityException {
        // A P-256 key in SubjectPublicKeyInfo form fits in this bound, so larger input fails
        // before parsing.
        if (spki.length > 128) throw invalid();
        PublicKey key = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(spki));
        if (!(key instanceof ECPublicKey)) throw invalid();
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec expected = parameters.getParameterSpec(ECParameterSpec.class);
        ECParameterSpec actual = ((ECPublicKey) key).getParams();
        // Comparing each parameter with the named secp256r1 parameters, plus an exact re-encoding
        // match, accepts only P-256 keys in one encoding.
        if (!actual.getCurve().equals(expected.getCurve())
                || !actual.getGenerator().equals(expected.getGenerator())
                || !actual.getOrder().equals(expected.getOrder())
                || actual.getCofactor() != expected.getCofactor()
                || !Arrays.equals(key.getEncoded(), spki)) throw invalid();
        return key;
    }

    static void verify(PublicKey key, byte[] domain, byte[] payload, byte[] signature)
            throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        // The signed message is the domain bytes followed by the payload, so each domain constant
        // separates one message kind.
        verifier.update(domain);
        verifier.update(payload);
        if (!verifier.verify(signature))
            throw new GeneralSecurityException("enrollment signature rejected");
    }

    static byte[] envelope(byte[] payload, byte[] signature) {
        Map<String, String> value = new LinkedHashMap<>();
        value.put("payload", b64(payload));
        value.put("signature", b64(signature));
        return encode(ENVELOPE, value);
    }

    static long positive(String value) {
        // Limited to 12 digits so parseLong cannot overflow; zero and leading zeros fail.
        if (value == null || !value.matches("[1-9][0-9]{0,11}")) throw invalid();
        return Long.parseLong(value);
    }

    static IllegalArgumentException invalid() {
        return new IllegalArgumentException("enrollment data rejected");
    }
}
