/*
 * Turns a connection status and a few flags into an immutable set of display values: two
 * connection flags, a busy flag, button enablement, a free-access marker and four texts. The one-
 * and two-flag overloads pass false for the flags they lack and call the four-argument form, which
 * computes every field in one pass. Heading and subtitle come from the first matching branch of a
 * priority chain. The button label is set in stages, and later checks overwrite earlier ones.
 */
package com.torsanex.app.ui;

import com.torsanex.app.connection.ConnectionPhase;
import com.torsanex.app.connection.ConnectionStatus;

public final class NordvalUiState {
    public final boolean protectedConnection;
    public final boolean sceneConnected;
    public final boolean busy;
    public final boolean buttonEnabled;
    public final boolean freeAccess;
    public final String heading;
    public final String subtitle;
    public final String button;
    public final String buttonAccessibility;

    private NordvalUiState(
            boolean protectedConnection,
            boolean sceneConnected,
            boolean busy,
            boolean buttonEnabled,
            boolean freeAccess,
            String heading,
            String subtitle,
            String button,
            String buttonAccessibility
    ) {
        this.protectedConnection = protectedConnection;
        this.sceneConnected = sceneConnected;
        this.busy = busy;
        this.buttonEnabled = buttonEnabled;
        this.freeAccess = freeAccess;
        this.heading = heading;
        this.subtitle = subtitle;
        this.button = button;
        this.buttonAccessibility = buttonAccessibility;
    }

    public static NordvalUiState from(ConnectionStatus status, boolean automatic) {
        return from(status, automatic, false);
    }

    public static NordvalUiState from(
            ConnectionStatus status,
            boolean automatic,
            boolean quotaExhausted) {
        return from(status, automatic, quotaExhausted, false);
    }

    public static NordvalUiState from(
            ConnectionStatus status,
            boolean automatic,
            boolean quotaExhausted,
            boolean appliedAccess
    ) {
        ConnectionPhase phase = status.getPhase();
        // Free access holds only when no applied access is given and the profile name equals the
        // fixed free-tier label exactly; calling equals on the literal makes a null profile name
        // simply false.
        boolean freeAccess = !appliedAccess && "Бесплатный доступ · 300 МБ/сутки"
                .equals(status.getProfileName());
        // A profile that is not free never counts as depleted, whatever quotaExhausted says.
        boolean depleted = freeAccess && quotaExhausted;
        // A protected connection needs a live tunnel in a confirmed phase (handshake or internet),
        // and a depleted free quota hides it even while the tunnel runs.
        boolean protectedConnection = status.isTunnelActive()
                && (phase == ConnectionPhase.INTERNET_CONFIRMED
                || phase == ConnectionPhase.HANDSHAKE_CONFIRMED)
                && !depleted;
        // This is looser than protectedConnection: TUNNEL_CREATED and DEGRADED also count, so
        // every protected state is also scene-connected but not the reverse.
        boolean sceneConnected = status.isTunnelActive()
                && !depleted
                && (phase == ConnectionPhase.TUNNEL_CREATED
                || phase == ConnectionPhase.HANDSHAKE_CONFIRMED
                || phase == ConnectionPhase.INTERNET_CONFIRMED
                || phase == ConnectionPhase.DEGRADED);
        String heading;
        String subtitle;
        // Branch order matters. Depletion wins only when nothing is busy, and the protected branch
        // must come before the scene branch because it is the narrower case. For example, an
        // active tunnel in HANDSHAKE_CONFIRMED takes the protected branch, so the later connecting
        // branch that also lists that phase is reached only with the tunnel inactive.
        if (depleted && !status.isBusy()) {
            heading = "ЛИМИТ НА СЕГОДНЯ ИСЧЕРПАН";
            subtitle = "Новые 300 МБ в 00:00 по Москве";
        } else if (protectedConnection) {
            heading = "VPN ПОДКЛЮЧЁН";
            subtitle = "Связь с сервером установлена";
        } else if (sceneConnected) {
            heading = "VPN ВКЛЮЧЁН";
            subtitle = phase == ConnectionPhase.DEGRADED
                    ? "Проверка связи недоступна"
                    : "VPN-туннель активен";
        } else if (status.isTunnelActive() && phase == ConnectionPhase.ERROR) {
            heading = "ПРОВЕРЬТЕ СОЕДИНЕНИЕ";
            subtitle = "Нет ответа на проверку связи";
        } else if (phase == ConnectionPhase.INITIALIZING
                || phase == ConnectionPhase.ENROLLING
                || phase == ConnectionPhase.IMPORTING) {
            heading = "ГОТОВИМ ПОДКЛЮЧЕНИЕ";
            subtitle = "Настройки появятся автоматически";
        } else if (phase == ConnectionPhase.STARTING_TUNNEL
                || phase == ConnectionPhase.TUNNEL_CREATED
                || phase == ConnectionPhase.HANDSHAKE_CONFIRMED) {
            heading = "ПОДКЛЮЧАЕМСЯ";
            subtitle = "Проверяем защищённый канал";
        } else if (phase == ConnectionPhase.STOPPING) {
            heading = "ОТКЛЮЧАЕМСЯ";
            subtitle = "Завершаем соединение";
        } else if (phase == ConnectionPhase.ERROR) {
            heading = "НЕТ ПОДКЛЮЧЕНИЯ";
            subtitle = "Не удалось подключиться. Попробуйте снова";
        } else {
            heading = freeAccess ? "БЕСПЛАТНЫЙ ДОСТУП" : "ГОТОВ К ПОДКЛЮЧЕНИЮ";
            subtitle = freeAccess
                    ? "300 МБ в сутки. Без регистрации"
                    : "Один шаг до защищённого соединения";
        }
        boolean stoppable = status.canStop();
        // The disconnect label is the default. It is kept when the status can stop, and also when
        // the status is neither busy nor stoppable but the tunnel is active.
        String button = "ОТКЛЮЧИТЬ";
        if (stoppable) {
            if (phase == ConnectionPhase.STARTING_TUNNEL) {
                button = "ОТМЕНИТЬ";
            }
        } else if (status.isBusy()) {
            button = "ПОДОЖДИТЕ";
        } else if (!status.isTunnelActive()) {
            // The retry label appears only in automatic mode with no profile available. Otherwise
            // the label is connect.
            button = status.isProfileAvailable() || !automatic
                    ? "ПОДКЛЮЧИТЬСЯ" : "ПОВТОРИТЬ";
        }
        // A scene-connected state overrides every label chosen above.
        if (sceneConnected) {
            button = "ПОДКЛЮЧЕНО";
        }
        // Being able to stop always enables the button. Otherwise it needs an idle status plus one
        // of these: an active tunnel, an available profile, or automatic mode.
        boolean enabled = status.canStop() || (!status.isBusy()
                && (status.isTunnelActive() || status.isProfileAvailable()
                || automatic));
        // STARTING_TUNNEL always counts as connecting. The created and handshake phases count only
        // while the tunnel is not yet active, and connecting overrides both the label and
        // enablement.
        boolean connecting = phase == ConnectionPhase.STARTING_TUNNEL
                || (!status.isTunnelActive()
                && (phase == ConnectionPhase.TUNNEL_CREATED
                || phase == ConnectionPhase.HANDSHAKE_CONFIRMED));
        if (connecting) {
            button = "ПОДКЛЮЧАЕТСЯ";
            enabled = false;
        }
        return new NordvalUiState(
                protectedConnection,
                sceneConnected,
                status.isBusy() && !sceneConnected,
                enabled,
                freeAccess,
                heading,
                subtitle,
                button,
                connecting ? "Подключается"
                        : status.canStop() ? "Отключить VPN" : "Подключить VPN"
        );
    }
}
