/*
 * Builds and checks the URLs used for sharing. A referral must be the exact bot start link with an
 * nvr_ token of 43 URL-safe characters. A download origin must be a bare HTTPS origin and maps to
 * its /android page. Landing pages are /v1/invite/ plus that token, on the same scheme and
 * authority as the download origin.
 */
package com.torsanex.app.ui;

import java.net.URI;

public final class SharingLinks {
    public static final String BOT_USERNAME = "examplevpnbot";
    public static final URI CABINET = URI.create("https://t.me/" + BOT_USERNAME + "?start=account");
    private SharingLinks() {
    }

    public static String referral(String personalReferralUrl) {
        if (personalReferralUrl == null ||
                !personalReferralUrl.matches("https://t[.]me/examplevpnbot[?]start=nvr_[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Personal referral URL required");
        }
        return personalReferralUrl;
    }

    public static String download(String expectedOrigin) {
        // URI.create throws IllegalArgumentException on malformed text. Beyond that, any user
        // info, query, fragment, or a path other than empty or "/" is rejected.
        URI origin = URI.create(expectedOrigin);
        if (!"https".equals(origin.getScheme()) || origin.getHost() == null
                || origin.getRawUserInfo() != null || origin.getRawQuery() != null
                || origin.getRawFragment() != null
                || (!origin.getRawPath().isEmpty() && !origin.getRawPath().equals("/"))) {
            throw new IllegalArgumentException("HTTPS origin required");
        }
        return origin.resolve("/android").toASCIIString();
    }

    public static String landing(String expectedOrigin, String personalReferralUrl) {
        String referral = referral(personalReferralUrl);
        URI origin = URI.create(download(expectedOrigin));
        // Adding 7 skips past "?start=", so the invitation id keeps its nvr_ prefix. Resolving an
        // absolute path replaces the download path with the invite path.
        String invitationId = referral.substring(referral.indexOf("?start=") + 7);
        return origin.resolve("/v1/invite/" + invitationId).toASCIIString();
    }

    public static String validatedLanding(String expectedOrigin, String landingUrl) {
        URI expected = URI.create(download(expectedOrigin));
        URI landing = URI.create(landingUrl);
        // The raw authority is compared as text, so a different port or host spelling fails; the
        // regex must match the entire path.
        if (!expected.getScheme().equals(landing.getScheme())
                || !expected.getRawAuthority().equals(landing.getRawAuthority())
                || landing.getRawQuery() != null || landing.getRawFragment() != null
                || !landing.getRawPath().matches("/v1/invite/nvr_[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Public invitation page required");
        }
        return landingUrl;
    }
}
