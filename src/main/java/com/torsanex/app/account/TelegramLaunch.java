package com.torsanex.app.account;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.ui.SharingLinks;

import java.net.URI;

public final class TelegramLaunch {
    private TelegramLaunch() {}

    /** Opens the Telegram cabinet, falling back to the web link without Telegram. */
    public static void openCabinet(Activity activity) {
        Uri direct = new Uri.Builder()
                .scheme("tg")
                .authority("resolve")
                .appendQueryParameter("domain", SharingLinks.BOT_USERNAME)
                .appendQueryParameter("start", "account")
                .build();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, direct));
        } catch (ActivityNotFoundException missingTelegram) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(SharingLinks.CABINET.toASCIIString())));
        }
    }

    public static void open(Activity activity, URI url) {
        URI checked = AccountClient.validatedTelegramUrl(url.toASCIIString());
        // Only nva_ starts take the handoff route; LoginHandoff.url rejects any other start value.
        if (checked.getRawQuery().startsWith("start=nva_")) {
            // The secret belongs in the URI fragment of the embedded HTTPS
            // page; no Telegram path/query parameter is allowed to carry it.
            URI origin = LoginHandoff.url(BuildConfig.ENROLLMENT_URL, checked);
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(origin.toASCIIString())));
            return;
        }
        String bot = checked.getPath().substring(1);
        String start = checked.getRawQuery().substring("start=".length());
        Uri direct = new Uri.Builder()
                .scheme("tg")
                .authority("resolve")
                .appendQueryParameter("domain", bot)
                .appendQueryParameter("start", start)
                .build();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, direct));
        } catch (ActivityNotFoundException missingTelegram) {
            // This fallback is not caught here, so if nothing handles the HTTPS link either, the
            // exception reaches the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(checked.toASCIIString())));
        }
    }
}
