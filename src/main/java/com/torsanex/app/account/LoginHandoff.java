package com.torsanex.app.account;

import com.torsanex.app.ui.SharingLinks;

import java.net.URI;

/**
 * Converts a bot-issued Telegram deep link to the embedded HTTPS origin page.
 * The opaque login secret must travel in the fragment, never in a path/query.
 */
public final class LoginHandoff {
    private LoginHandoff() {}

    public static URI url(String configuredOrigin, URI telegramUrl) {
        URI checked = AccountClient.validatedTelegramUrl(telegramUrl.toASCIIString());
        // Everything after the first six characters of the raw query is taken as the start value,
        // so the query is expected to be exactly start=<value>.
        String start = checked.getRawQuery().substring("start=".length());
        if (!start.startsWith("nva_")) {
            throw new IllegalArgumentException("Automatic login required");
        }
        URI origin = URI.create(SharingLinks.download(configuredOrigin));
        // An absolute path replaces any path on the origin, e.g. start=nva_abc →
        // /v1/account/open#nva_abc.
        return origin.resolve("/v1/account/open#" + start);
    }
}
