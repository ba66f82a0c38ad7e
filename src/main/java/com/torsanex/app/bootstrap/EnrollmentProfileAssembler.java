/*
 * Builds a full tunnel config by inserting a "PrivateKey = " line directly after the leading
 * [Interface] header of a public template.
 */
package com.torsanex.app.bootstrap;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

/** Adds the local AWG private key to a public tunnel template. */
public final class EnrollmentProfileAssembler {
  private EnrollmentProfileAssembler() {
  }

  public static byte[] assemble(final byte[] template, final String privateKey) {
    // The template must be 1 to 8192 bytes, and the key must Base64-decode to exactly 32 bytes.
    if (template.length == 0 || template.length > 8192
            || Base64.getDecoder().decode(privateKey).length != 32) {
      throw new IllegalArgumentException("invalid enrollment profile");
    }
    final String value = new String(template, StandardCharsets.UTF_8);
    // Rejects a template that does not start with the header, repeats it, or already sets
    // PrivateKey on any line, matched case-insensitively.
    if (!value.startsWith("[Interface]\n") || value.indexOf("[Interface]", 1) >= 0
            || Pattern.compile("(?im)^\\s*PrivateKey\\s*=").matcher(value).find()) {
      throw new IllegalArgumentException("invalid enrollment profile");
    }
    return ("[Interface]\nPrivateKey = " + privateKey
            + "\n" + value.substring("[Interface]\n".length()))
            .getBytes(StandardCharsets.UTF_8);
  }
}
