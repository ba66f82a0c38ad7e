package com.torsanex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int background = 0x7f010000;
        public static int danger = 0x7f010001;
        public static int primary = 0x7f010002;
        public static int surface_status = 0x7f010003;
        public static int text_primary = 0x7f010004;
        public static int text_secondary = 0x7f010005;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f020000;
        public static int ic_nordval_alert = 0x7f020001;
        public static int ic_nordval_chevron = 0x7f020002;
        public static int ic_nordval_globe = 0x7f020003;
        public static int ic_nordval_profile = 0x7f020004;
        public static int ic_nordval_qr = 0x7f020005;
        public static int ic_nordval_shield = 0x7f020006;
        public static int ic_nordval_telegram = 0x7f020007;
        public static int ic_quick_vpn = 0x7f020008;
        public static int nordval_auth_button = 0x7f020009;
        public static int nordval_hairline = 0x7f02000a;
        public static int nordval_round_button = 0x7f02000b;
        public static int nordval_scrim = 0x7f02000c;
        public static int nordval_share_button = 0x7f02000d;
        public static int status_background = 0x7f02000e;
    }

    public static final class font {
        private font() {}
        public static int manrope = 0x7f030000;
    }

    public static final class id {
        private id() {}
        public static int accessButton = 0x7f040000;
        public static int accessSummary = 0x7f040001;
        public static int connectButton = 0x7f040002;
        public static int deleteButton = 0x7f040003;
        public static int diagnosticsCode = 0x7f040004;
        public static int diagnosticsConsent = 0x7f040005;
        public static int exportDiagnostics = 0x7f040006;
        public static int homeAccountAction = 0x7f040007;
        public static int homeAccountOffer = 0x7f040008;
        public static int homeShareAction = 0x7f040009;
        public static int homeUpdateAction = 0x7f04000a;
        public static int homeUpdateStatus = 0x7f04000b;
        public static int importButton = 0x7f04000c;
        public static int nordvalBrandName = 0x7f04000d;
        public static int nordvalChrome = 0x7f04000e;
        public static int nordvalControls = 0x7f04000f;
        public static int nordvalHeader = 0x7f040010;
        public static int nordvalRoot = 0x7f040011;
        public static int nordvalScene = 0x7f040012;
        public static int privacyNote = 0x7f040013;
        public static int profileText = 0x7f040014;
        public static int protectionIcon = 0x7f040015;
        public static int protectionSubtitle = 0x7f040016;
        public static int protectionTitle = 0x7f040017;
        public static int routingModeLabel = 0x7f040018;
        public static int serverButton = 0x7f040019;
        public static int settingsButton = 0x7f04001a;
        public static int statusText = 0x7f04001b;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f050000;
        public static int activity_nordval = 0x7f050001;
    }

    public static final class string {
        private string() {}
        public static int action_connect = 0x7f060000;
        public static int action_delete_profile = 0x7f060001;
        public static int action_disconnect = 0x7f060002;
        public static int action_import = 0x7f060003;
        public static int action_retry = 0x7f060004;
        public static int app_name = 0x7f060005;
        public static int diagnostics_code = 0x7f060006;
        public static int diagnostics_consent = 0x7f060007;
        public static int diagnostics_export = 0x7f060008;
        public static int diagnostics_local = 0x7f060009;
        public static int diagnostics_note = 0x7f06000a;
        public static int diagnostics_save_failed = 0x7f06000b;
        public static int diagnostics_saved = 0x7f06000c;
        public static int free_quota_note = 0x7f06000d;
        public static int home_account_bonus = 0x7f06000e;
        public static int home_account_manage = 0x7f06000f;
        public static int home_account_sign_in = 0x7f060010;
        public static int home_cabinet = 0x7f060011;
        public static int home_share = 0x7f060012;
        public static int nordval_account_active = 0x7f060013;
        public static int nordval_account_cancel = 0x7f060014;
        public static int nordval_account_candidate = 0x7f060015;
        public static int nordval_account_code_hint = 0x7f060016;
        public static int nordval_account_code_rejected = 0x7f060017;
        public static int nordval_account_confirm = 0x7f060018;
        public static int nordval_account_connecting = 0x7f060019;
        public static int nordval_account_free = 0x7f06001a;
        public static int nordval_account_free_linked = 0x7f06001b;
        public static int nordval_account_granted = 0x7f06001c;
        public static int nordval_account_link_expired = 0x7f06001d;
        public static int nordval_account_linked = 0x7f06001e;
        public static int nordval_account_loading = 0x7f06001f;
        public static int nordval_account_not_enrolled = 0x7f060020;
        public static int nordval_account_optional = 0x7f060021;
        public static int nordval_account_promo_apply = 0x7f060022;
        public static int nordval_account_promo_hide = 0x7f060023;
        public static int nordval_account_promo_hint = 0x7f060024;
        public static int nordval_account_promo_title = 0x7f060025;
        public static int nordval_account_promo_unavailable = 0x7f060026;
        public static int nordval_account_refresh = 0x7f060027;
        public static int nordval_account_relink = 0x7f060028;
        public static int nordval_account_restart = 0x7f060029;
        public static int nordval_account_sign_in_hint = 0x7f06002a;
        public static int nordval_account_start = 0x7f06002b;
        public static int nordval_account_telegram_unavailable = 0x7f06002c;
        public static int nordval_account_title = 0x7f06002d;
        public static int nordval_account_unavailable = 0x7f06002e;
        public static int nordval_account_vpn_unavailable = 0x7f06002f;
        public static int nordval_account_waiting = 0x7f060030;
        public static int nordval_brand_accessibility = 0x7f060031;
        public static int nordval_daily_limit = 0x7f060032;
        public static int nordval_manage_access = 0x7f060033;
        public static int nordval_personal_access = 0x7f060034;
        public static int nordval_ready = 0x7f060035;
        public static int nordval_server_auto = 0x7f060036;
        public static int nordval_server_details = 0x7f060037;
        public static int nordval_settings = 0x7f060038;
        public static int nordval_vpn = 0x7f060039;
        public static int notification_permission_denied = 0x7f06003a;
        public static int privacy_note = 0x7f06003b;
        public static int profile_format = 0x7f06003c;
        public static int profile_none = 0x7f06003d;
        public static int share_copied = 0x7f06003e;
        public static int share_copy = 0x7f06003f;
        public static int share_hint = 0x7f060040;
        public static int share_loading = 0x7f060041;
        public static int share_login_hint = 0x7f060042;
        public static int share_message = 0x7f060043;
        public static int share_offer_body = 0x7f060044;
        public static int share_offer_title = 0x7f060045;
        public static int share_qr_description = 0x7f060046;
        public static int share_retry = 0x7f060047;
        public static int share_send = 0x7f060048;
        public static int share_show_qr = 0x7f060049;
        public static int share_unavailable = 0x7f06004a;
        public static int stage_label = 0x7f06004b;
        public static int status_loading = 0x7f06004c;
    }

    public static final class style {
        private style() {}
        public static int Theme_Torsanex = 0x7f070000;
        public static int Theme_Torsanex_Base = 0x7f070001;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f080000;
    }
}
