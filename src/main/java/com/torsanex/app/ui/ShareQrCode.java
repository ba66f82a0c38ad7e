/*
 * Encodes one of three sharing links as a QR bit matrix. Every public factory first passes its
 * input through the matching SharingLinks check, so a bad URL throws IllegalArgumentException
 * before any encoding happens.
 */
package com.torsanex.app.ui;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Map;

public final class ShareQrCode {
    private ShareQrCode() {
    }

    public static BitMatrix create(String expectedOrigin) {
        return encode(SharingLinks.download(expectedOrigin));
    }

    public static BitMatrix createReferral(String signedReferralUrl) {
        return encode(SharingLinks.referral(signedReferralUrl));
    }

    public static BitMatrix createLanding(String expectedOrigin, String signedLandingUrl) {
        return encode(SharingLinks.validatedLanding(expectedOrigin, signedLandingUrl));
    }

    private static BitMatrix encode(String link) {
        try {
            // A width and height of 0 let the writer return its minimal matrix, one cell per
            // module, with a 4-module quiet zone and medium error correction; callers do their own
            // scaling.
            return new QRCodeWriter().encode(
                    link,
                    BarcodeFormat.QR_CODE,
                    0,
                    0,
                    Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M,
                            EncodeHintType.MARGIN, 4));
        } catch (WriterException invalid) {
            // WriterException is checked, so it is rewrapped as an unchecked
            // IllegalArgumentException, matching what the validators throw.
            throw new IllegalArgumentException("Public download QR unavailable", invalid);
        }
    }
}
