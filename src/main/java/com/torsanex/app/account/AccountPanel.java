/*
 * Builds the account screen as a vertical Android view where the user links the app to a Telegram
 * account with a one-time code, sees entitlement status and redeems promo codes. Each handler
 * checks input on the UI thread, then passes a Work to run(). run() performs the network call on
 * one background thread and posts a Runnable back to the UI thread to update the views, so only
 * one request is in flight while busy is set. The pending link id is persisted in
 * SharedPreferences, so an unfinished link survives a restart. After close(), results that arrive
 * later are dropped.
 */
package com.torsanex.app.account;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsanex.app.R;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

public final class AccountPanel extends LinearLayout implements AutoCloseable {
    /**
     * beginAuthorization passes two callbacks: the first continues into startLink, the second
     * shows the unavailable message. Both re-enable the controls, and until one of them runs,
     * further start taps and refreshes are ignored.
     */
    public interface AuthorizationGate {
        void prepare(Runnable authorized, Runnable unavailable);
    }

    private final Activity activity;
    private final AccountClient client;
    private final Typeface font;
    private final SharedPreferences pendingStore;
    private final TextView status;
    private final Button start;
    private final TextView linking;
    private final EditText code;
    private final Button confirm;
    private final Button refresh;
    private final Button cancel;
    private final Button promoToggle;
    private final EditText promo;
    private final Button redeem;
    private final TextView intro;
    /**
     * A single thread makes submitted Work run one at a time in submission order; the daemon flag
     * keeps it from holding the process open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "nordval-account");
        thread.setDaemon(true);
        return thread;
    });
    private AuthorizationGate authorizationGate;
    private Future<?> task;
    private Consumer<AccountClient.Status> statusListener;
    /**
     * Id of the in-progress link, or the empty string when there is none; it is kept in step with
     * pendingStore under the key "link".
     */
    private String pendingId;
    /**
     * Set by run() on submission and cleared only when its result reaches the UI thread, so
     * overlapping requests are dropped rather than queued.
     */
    private boolean busy;
    private boolean closed;
    private boolean promoExpanded;
    /**
     * True while the authorization gate is preparing; blocks both beginAuthorization and refresh
     * until a gate callback fires.
     */
    private boolean waitingForVpn;
    /**
     * Seeded from a separate preferences file that this class only reads, then overwritten by
     * every render(); when true it hides the start button.
     */
    private boolean linkedVerified;

    public AccountPanel(Activity activity, AccountClient client) {
        super(activity);
        this.activity = activity;
        this.client = client;
        font = getResources().getFont(R.font.manrope);
        pendingStore = activity.getSharedPreferences("nordval-account-pending-v1", Activity.MODE_PRIVATE);
        linkedVerified = activity.getSharedPreferences("nordval-home-account-v1", Activity.MODE_PRIVATE)
                .getBoolean("linked", false);
        pendingId = pendingStore.getString("link", "");
        // A stored id that is not exactly 32 lowercase hex characters is discarded, so a malformed
        // value never reaches poll, confirm or cancel.
        if (!pendingId.isEmpty() && !pendingId.matches("[a-f0-9]{32}")) clearPending();
        setOrientation(VERTICAL);
        setPadding(dp(20), dp(16), dp(20), dp(24));
        setBackgroundColor(0xff101920);

        label(activity.getString(R.string.nordval_account_title), 20).setTextColor(0xfff0f2f3);
        intro = label(activity.getString(R.string.nordval_account_optional), 16);
        status = label(activity.getString(R.string.nordval_account_loading), 16);
        start = button(R.string.nordval_account_start);
        linking = label("", 16);
        code = input(R.string.nordval_account_code_hint,
                InputType.TYPE_CLASS_NUMBER, 8);
        // Don't keep the one-time code in saved view state.
        code.setSaveEnabled(false);
        confirm = button(R.string.nordval_account_confirm);
        refresh = button(R.string.nordval_account_refresh);
        cancel = button(R.string.nordval_account_cancel);
        promoToggle = button(R.string.nordval_account_promo_title);
        promo = input(R.string.nordval_account_promo_hint,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, 48);
        redeem = button(R.string.nordval_account_promo_apply);

        start.setOnClickListener(v -> beginAuthorization());
        confirm.setOnClickListener(v -> confirmLink());
        refresh.setOnClickListener(v -> refresh());
        cancel.setOnClickListener(v -> cancelLink());
        redeem.setOnClickListener(v -> redeemPromo());
        promoToggle.setOnClickListener(v -> showPromo(!promoExpanded));
        // The promo field starts collapsed, and the pending-link controls are restored if a stored
        // id survived from an earlier session.
        showPromo(false);
        showPending(!pendingId.isEmpty());
    }

    public void setAuthorizationGate(AuthorizationGate authorizationGate) {
        this.authorizationGate = authorizationGate;
    }

    private TextView label(String text, float sp) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTypeface(font);
        view.setLineSpacing(dp(3), 1);
        view.setTextColor(0xffb8c3cb);
        view.setPadding(0, dp(6), 0, dp(8));
        view.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(view, new LayoutParams(-1, -2));
        return view;
    }

    private Button button(int text) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTypeface(font);
        button.setTextSize(16);
        button.setMinHeight(dp(52));
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Only the start and confirm buttons get the light fill with dark text; every other button
        // gets the dark surface.
        boolean primary = text == R.string.nordval_account_start || text == R.string.nordval_account_confirm;
        button.setTextColor(primary ? 0xff101920 : 0xffe6ecef);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x3358636b), surface(primary ? 0xffe6ecef : 0xff1b252d), null));
        button.setElevation(0);
        button.setStateListAnimator(null);
        LayoutParams params = new LayoutParams(-1, -2);
        params.topMargin = dp(8);
        addView(button, params);
        return button;
    }

    private EditText input(int hint, int type, int maxLength) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setInputType(type);
        input.setTextColor(0xffffffff);
        input.setHintTextColor(0xffb8c3cb);
        input.setTypeface(font);
        input.setTextSize(17);
        input.setMinHeight(dp(52));
        input.setSingleLine(true);
        input.setPadding(dp(12), dp(12), dp(12), dp(12));
        input.setBackground(surface(0xff1b252d));
        input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLength) });
        addView(input, new LayoutParams(-1, -2));
        return input;
    }

    private GradientDrawable surface(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(14));
        drawable.setStroke(dp(1), 0xff36414a);
        return drawable;
    }

    /**
     * Converts density-independent units to pixels with rounding; for example, density 2.75 and 14
     * gives round(38.5) = 39.
     */
    private int dp(int value) { return Math.round(getResources().getDisplayMetrics().density * value); }
    /**
     * Returns whole seconds since the epoch, the unit used by canConfirm and by entitlementUntil,
     * which render multiplies by 1000.
     */
    private long now() { return System.currentTimeMillis() / 1000L; }

    public void setStatusListener(Consumer<AccountClient.Status> listener) { statusListener = listener; }

    /**
     * Ignored while closed, busy, waiting on the gate or already linked. Without a gate the link
     * starts at once; otherwise controls stay disabled and a connecting message shows until a gate
     * callback arrives.
     */
    public void beginAuthorization() {
        if (closed || busy || waitingForVpn || linkedVerified) return;
        if (authorizationGate == null) {
            startLink();
            return;
        }
        waitingForVpn = true;
        controls(false);
        linkMessage(R.string.nordval_account_connecting);
        // Each callback checks closed first, so a callback that arrives after close() leaves the
        // views untouched.
        authorizationGate.prepare(() -> {
            if (closed) return;
            waitingForVpn = false;
            controls(true);
            startLink();
        }, () -> {
            if (closed) return;
            waitingForVpn = false;
            controls(true);
            linkMessage(R.string.nordval_account_vpn_unavailable);
        });
    }

    public void refresh() {
        if (waitingForVpn) return;
        // The id is captured on the UI thread before submission, so the worker polls the link that
        // was current when refresh was tapped.
        String requestedPending = pendingId;
        run(() -> {
            AccountClient.Status current = client.status();
            // The link is polled only when the account is not yet linked and a link is pending;
            // otherwise poll stays null and only the status is rendered.
            AccountClient.Pending poll = current.linked() || requestedPending.isEmpty()
                    ? null : client.poll(requestedPending);
            return () -> {
                if (current.linked()) {
                    clearPending();
                    showPending(false);
                }
                render(current);
                if (poll != null) {
                    // A confirmable candidate shows its Telegram id along with the code field. The
                    // state "pending" keeps the waiting text. Any other state drops the stored
                    // link, and unless it is "confirmed", an expired message is shown.
                    if (poll.canConfirm(now())) {
                        linking.setText(activity.getString(R.string.nordval_account_candidate,
                                Long.toString(poll.telegramId)));
                        showPending(true, true);
                    } else if ("pending".equals(poll.state)) {
                        linking.setText(R.string.nordval_account_waiting);
                        showPending(true);
                    } else {
                        clearPending();
                        showPending(false);
                        if (!"confirmed".equals(poll.state)) linkMessage(R.string.nordval_account_link_expired);
                    }
                }
            };
        });
    }

    /**
     * The server returns a link id and a Telegram URL. The id is persisted before Telegram is
     * opened, so returning to the app finds the waiting state. If no app can handle the URL or the
     * launch is refused, the stored id is cleared and a message is shown instead.
     */
    private void startLink() {
        run(() -> {
            AccountClient.Link link = client.startAutomaticLink();
            return () -> {
                pendingId = link.id;
                pendingStore.edit().putString("link", pendingId).apply();
                showPending(true);
                code.setText("");
                linking.setText(R.string.nordval_account_waiting);
                try {
                    TelegramLaunch.open(activity, link.telegramUrl);
                } catch (ActivityNotFoundException | SecurityException ignored) {
                    clearPending();
                    showPending(false);
                    linkMessage(R.string.nordval_account_telegram_unavailable);
                }
            };
        });
    }

    private void confirmLink() {
        String requestedPending = pendingId;
        String entered = code.getText().toString().trim();
        // The entered code must be exactly eight digits after trimming, for example " 01234567 "
        // passes and "1234567" fails. A missing pending id gives the same field error.
        if (requestedPending.isEmpty() || !entered.matches("[0-9]{8}")) {
            code.setError(activity.getString(R.string.nordval_account_code_hint));
            return;
        }
        run(() -> {
            AccountClient.Pending poll = client.poll(requestedPending);
            // The worker polls again to get the candidate's Telegram id. When the link can no
            // longer be confirmed, it throws link_unavailable, which run() turns into clearing the
            // link and showing the expired message.
            if (!poll.canConfirm(now())) {
                throw new AccountHttpsTransport.Failure(409, "link_unavailable");
            }
            AccountClient.Status current = client.confirm(
                    requestedPending, poll.telegramId, entered);
            return () -> {
                code.setText("");
                clearPending();
                showPending(false);
                render(current);
            };
        });
    }

    private void cancelLink() {
        String requestedPending = pendingId;
        // Local state is cleared only after the server cancel returns. If the cancel fails, the
        // link stays pending and the generic unavailable status is shown.
        if (requestedPending.isEmpty()) return;
        run(() -> {
            client.cancel(requestedPending);
            return () -> {
                clearPending();
                code.setText("");
                showPending(false);
                linking.setText("");
            };
        });
    }

    private void redeemPromo() {
        // Uppercasing with Locale.ROOT keeps the result independent of the device language. For
        // example, " ab12-cd34 " becomes "AB12-CD34", nine allowed characters, which passes the 8
        // to 48 rule.
        String entered = promo.getText().toString().trim().toUpperCase(Locale.ROOT);
        if (!entered.matches("[A-Z0-9_-]{8,48}")) {
            promo.setError(activity.getString(R.string.nordval_account_promo_hint));
            return;
        }
        run(() -> {
            AccountClient.Status current = client.redeem(entered);
            return () -> {
                promo.setText("");
                showPromo(false);
                render(current);
            };
        });
    }

    private void render(AccountClient.Status current) {
        linkedVerified = current.linked();
        // dailyLimit is divided by 10^6 and shown with a comma decimal separator; for example,
        // 1500000 gives "1,5" and 2000000 gives "2".
        String dailyMb = BigDecimal.valueOf(current.dailyLimit, 6)
                .stripTrailingZeros().toPlainString().replace('.', ',');
        if (current.subscriptionRecorded) {
            // Expiry is always shown in Moscow time with Russian formatting, regardless of the
            // device time zone; entitlementUntil is in seconds, hence the multiplication by 1000.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.forLanguageTag("ru"));
            format.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
            String expiry = format.format(new Date(current.entitlementUntil * 1000L));
            // With a recorded subscription, enforcementApplied selects the active message;
            // otherwise the granted message also includes the daily amount.
            status.setText(current.enforcementApplied
                    ? activity.getString(R.string.nordval_account_active, expiry)
                    : activity.getString(R.string.nordval_account_granted, expiry, dailyMb));
        } else {
            status.setText(activity.getString(
                    current.linked() ? R.string.nordval_account_free_linked : R.string.nordval_account_free,
                    dailyMb));
        }
        // The start button is hidden once linked and relabelled while a link is pending. The
        // listener is notified last, after all views reflect the new status.
        boolean linking = !pendingId.isEmpty();
        start.setVisibility(current.linked() ? GONE : VISIBLE);
        start.setText(linking ? R.string.nordval_account_restart : R.string.nordval_account_start);
        intro.setVisibility(linking || current.linked() ? GONE : VISIBLE);
        if (statusListener != null) statusListener.accept(current);
    }

    private void showPending(boolean pending) { showPending(pending, false); }

    /**
     * The code field and confirm button appear only when a candidate is ready. The status line is
     * hidden while pending. Start is hidden when linked or while confirm is shown; otherwise it
     * reads restart while a link is pending.
     */
    private void showPending(boolean pending, boolean candidateReady) {
        code.setVisibility(pending && candidateReady ? VISIBLE : GONE);
        confirm.setVisibility(pending && candidateReady ? VISIBLE : GONE);
        cancel.setVisibility(pending ? VISIBLE : GONE);
        linking.setVisibility(pending ? VISIBLE : GONE);
        status.setVisibility(pending ? GONE : VISIBLE);
        intro.setVisibility(pending || linkedVerified ? GONE : VISIBLE);
        start.setVisibility(linkedVerified || (pending && candidateReady) ? GONE : VISIBLE);
        start.setText(pending ? R.string.nordval_account_restart : R.string.nordval_account_start);
    }

    private void showPromo(boolean expanded) {
        promoExpanded = expanded;
        promo.setVisibility(expanded ? VISIBLE : GONE);
        redeem.setVisibility(expanded ? VISIBLE : GONE);
        promoToggle.setText(expanded
                ? R.string.nordval_account_promo_hide : R.string.nordval_account_promo_title);
    }

    /**
     * Forces the linking line visible even after showPending(false) hid it, so messages shown
     * after clearing a link remain readable.
     */
    private void linkMessage(int resource) {
        linking.setText(resource);
        linking.setVisibility(VISIBLE);
    }

    private void showStatusError(int resource) {
        status.setText(resource);
        status.setVisibility(VISIBLE);
    }

    /**
     * Clears both the in-memory id and the persisted copy; apply() writes the preferences
     * asynchronously.
     */
    private void clearPending() {
        pendingId = "";
        pendingStore.edit().remove("link").apply();
    }

    private void run(Work work) {
        // Returns silently while closed or busy, so a second tap during a request does nothing.
        if (closed || busy) return;
        busy = true;
        controls(false);
        task = worker.submit(() -> {
            Runnable result;
            try {
                result = work.perform();
            } catch (Exception error) {
                // A transport Failure supplies its server code; any other exception maps to
                // "unavailable", which falls through to the generic status message.
                final String code = error instanceof AccountHttpsTransport.Failure
                        ? ((AccountHttpsTransport.Failure) error).code : "unavailable";
                result = () -> {
                    if ("link_code_rejected".equals(code)) {
                        this.code.setError(activity.getString(R.string.nordval_account_code_rejected));
                    } else if ("not_enrolled".equals(code)) {
                        showStatusError(R.string.nordval_account_not_enrolled);
                    } else if ("account_not_linked".equals(code)) {
                        showStatusError(R.string.nordval_account_sign_in_hint);
                    } else if ("link_unavailable".equals(code)) {
                        clearPending();
                        showPending(false);
                        linkMessage(R.string.nordval_account_link_expired);
                    } else if ("promo_unavailable".equals(code)) {
                        promo.setError(activity.getString(R.string.nordval_account_promo_unavailable));
                    } else {
                        showStatusError(R.string.nordval_account_unavailable);
                    }
                };
            }
            Runnable render = result;
            activity.runOnUiThread(() -> {
                // The UI update is skipped once the panel is closed or the activity is finishing
                // or destroyed; in that case busy is never reset.
                if (closed || activity.isFinishing() || activity.isDestroyed()) return;
                busy = false;
                controls(true);
                render.run();
            });
        });
    }

    private void controls(boolean enabled) {
        // Disabled controls are also dimmed to half opacity, and every interactive view is
        // covered, including the text fields.
        for (View view : new View[]{start, refresh, confirm, cancel, redeem, code, promo, promoToggle}) {
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    @Override
    public void close() {
        // closed is set first so that posted callbacks return early; the running task is
        // interrupted, the worker is shut down and any typed code is cleared.
        closed = true;
        statusListener = null;
        if (task != null) task.cancel(true);
        worker.shutdownNow();
        code.setText("");
    }

    /**
     * perform runs on the worker thread and may throw; the Runnable it returns is run on the UI
     * thread.
     */
    private interface Work {
        Runnable perform() throws Exception;
    }
}
