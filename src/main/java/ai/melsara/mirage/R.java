package ai.melsara.mirage;

public final class R {
    private R() {}

    public static final class color {
        public static int amber = 0x7f020000;
        public static int bg = 0x7f020001;
        public static int ink = 0x7f020002;
        public static int jade = 0x7f020003;
        public static int jade_soft = 0x7f020004;
        public static int line = 0x7f020005;
        public static int muted = 0x7f020006;
        public static int red = 0x7f020007;
        public static int red_soft = 0x7f020008;
        public static int surface = 0x7f020009;

        private color() {}
    }

    public static final class array {
        public static int overseas_countries = 0x7f010000;

        private array() {}
    }

    public static final class xml {
        public static int locales_config = 0x7f070000;

        private xml() {}
    }

    public static final class string {
        public static int act_allow = 0x7f050000;
        public static int act_answer = 0x7f050001;
        public static int act_notify = 0x7f050002;
        public static int act_reject = 0x7f050003;
        public static int act_silence = 0x7f050004;
        public static int add = 0x7f050005;
        public static int answer_not_active_short = 0x7f050006;
        public static int app_name = 0x7f050007;
        public static int assistant_all = 0x7f050008;
        public static int assistant_all_desc = 0x7f050009;
        public static int assistant_delivery = 0x7f05000a;
        public static int assistant_owner = 0x7f05000b;
        public static int assistant_owner_hint = 0x7f05000c;
        public static int assistant_sales = 0x7f05000d;
        public static int assistant_sales_desc = 0x7f05000e;
        public static int block_number = 0x7f05000f;
        public static int bot_answering = 0x7f050010;
        public static int bot_channel = 0x7f050011;
        public static int bot_channel_desc = 0x7f050012;
        public static int bot_desc = 0x7f050013;
        public static int bot_dialer = 0x7f050014;
        public static int bot_dialer_desc = 0x7f050015;
        public static int bot_fgs_title = 0x7f050016;
        public static int bot_log_empty = 0x7f050017;
        public static int bot_log_line = 0x7f050018;
        public static int bot_not_active = 0x7f050019;
        public static int bot_talking = 0x7f05001a;
        public static int bot_transcript = 0x7f05001b;
        public static int bot_urgent_channel = 0x7f05001c;
        public static int bot_voice_none = 0x7f05001d;
        public static int bot_voice_used = 0x7f05001e;
        public static int bot_volume = 0x7f05001f;
        public static int bot_volume_desc = 0x7f050020;
        public static int bridge_active = 0x7f050021;
        public static int bridge_dialing = 0x7f050022;
        public static int bridge_failed = 0x7f050023;
        public static int bridge_merging = 0x7f050024;
        public static int bridge_suggest = 0x7f050025;
        public static int btn_answer = 0x7f050026;
        public static int btn_bot = 0x7f050027;
        public static int btn_call = 0x7f050028;
        public static int btn_decline = 0x7f050029;
        public static int btn_enable = 0x7f05002a;
        public static int btn_hangup = 0x7f05002b;
        public static int btn_mute = 0x7f05002c;
        public static int btn_preview = 0x7f05002d;
        public static int btn_set_dialer = 0x7f05002e;
        public static int btn_speaker = 0x7f05002f;
        public static int btn_speaker_off = 0x7f050030;
        public static int btn_take_over = 0x7f050031;
        public static int btn_unmute = 0x7f050032;
        public static int capture_low = 0x7f050033;
        public static int capture_ok = 0x7f050034;
        public static int capture_silent = 0x7f050035;
        public static int capture_unavailable = 0x7f050036;
        public static int cat_allowlist = 0x7f050037;
        public static int cat_blocklist = 0x7f050038;
        public static int cat_contact = 0x7f050039;
        public static int cat_hidden = 0x7f05003a;
        public static int cat_hotline = 0x7f05003b;
        public static int cat_international = 0x7f05003c;
        public static int cat_normal = 0x7f05003d;
        public static int cat_repeated = 0x7f05003e;
        public static int cat_reported = 0x7f05003f;
        public static int cat_spoofed = 0x7f050040;
        public static int cat_stranger = 0x7f050041;
        public static int cat_virtual = 0x7f050042;
        public static int channel_alarm = 0x7f050043;
        public static int channel_call = 0x7f050044;
        public static int channel_media = 0x7f050045;
        public static int check_block = 0x7f050046;
        public static int check_btn = 0x7f050047;
        public static int check_desc = 0x7f050048;
        public static int check_found = 0x7f050049;
        public static int check_hint = 0x7f05004a;
        public static int check_hotline = 0x7f05004b;
        public static int check_open = 0x7f05004c;
        public static int check_open_desc = 0x7f05004d;
        public static int check_share_label = 0x7f05004e;
        public static int check_title = 0x7f05004f;
        public static int cloud_bad_key = 0x7f050050;
        public static int cloud_desc = 0x7f050051;
        public static int cloud_dialer_desc = 0x7f050052;
        public static int cloud_dialer_title = 0x7f050053;
        public static int cloud_fwd_busy = 0x7f050054;
        public static int cloud_fwd_how = 0x7f050055;
        public static int cloud_fwd_noanswer = 0x7f050056;
        public static int cloud_fwd_note = 0x7f050057;
        public static int cloud_fwd_off = 0x7f050058;
        public static int cloud_fwd_status = 0x7f050059;
        public static int cloud_human = 0x7f05005a;
        public static int cloud_identity = 0x7f05005b;
        public static int cloud_in_progress = 0x7f05005c;
        public static int cloud_key = 0x7f05005d;
        public static int cloud_key_hint = 0x7f05005e;
        public static int cloud_line = 0x7f05005f;
        public static int cloud_log_empty = 0x7f050060;
        public static int cloud_log_nokey = 0x7f050061;
        public static int cloud_need_number = 0x7f050062;
        public static int cloud_notif_channel = 0x7f050063;
        public static int cloud_notif_title = 0x7f050064;
        public static int cloud_notif_urgent_channel = 0x7f050065;
        public static int cloud_number = 0x7f050066;
        public static int cloud_number_hint = 0x7f050067;
        public static int cloud_refresh = 0x7f050068;
        public static int cloud_robot = 0x7f050069;
        public static int cloud_speaker = 0x7f05006a;
        public static int cloud_speaker_match = 0x7f05006b;
        public static int cloud_sync_failed = 0x7f05006c;
        public static int cloud_synced = 0x7f05006d;
        public static int cloud_urgent = 0x7f05006e;
        public static int copied = 0x7f05006f;
        public static int delete = 0x7f050070;
        public static int delivery_default = 0x7f050071;
        public static int desc_blocklist = 0x7f050072;
        public static int desc_hidden = 0x7f050073;
        public static int desc_hotline = 0x7f050074;
        public static int desc_international = 0x7f050075;
        public static int desc_international_overseas = 0x7f050076;
        public static int desc_reported = 0x7f050077;
        public static int desc_spoofed = 0x7f050078;
        public static int desc_stranger = 0x7f050079;
        public static int desc_virtual = 0x7f05007a;
        public static int device_bot_desc = 0x7f05007b;
        public static int device_bot_switch = 0x7f05007c;
        public static int dial_hint = 0x7f05007d;
        public static int dialer_help_msg = 0x7f05007e;
        public static int dialer_help_title = 0x7f05007f;
        public static int done_answer = 0x7f050080;
        public static int done_notify = 0x7f050081;
        public static int done_reject = 0x7f050082;
        public static int done_silence = 0x7f050083;
        public static int grant = 0x7f050084;
        public static int hidden_number = 0x7f050085;
        public static int how_fix = 0x7f050086;
        public static int incall_active = 0x7f050087;
        public static int incall_dialing = 0x7f050088;
        public static int incall_ended = 0x7f050089;
        public static int incall_holding = 0x7f05008a;
        public static int incall_incoming = 0x7f05008b;
        public static int intel_label = 0x7f05008c;
        public static int kind_ad = 0x7f05008d;
        public static int kind_delivery = 0x7f05008e;
        public static int kind_personal = 0x7f05008f;
        public static int kind_sales = 0x7f050090;
        public static int kind_scam = 0x7f050091;
        public static int kind_survey = 0x7f050092;
        public static int kind_unknown = 0x7f050093;
        public static int kind_work = 0x7f050094;
        public static int lang_system = 0x7f050095;
        public static int list_empty = 0x7f050096;
        public static int list_hint = 0x7f050097;
        public static int log_add_allow = 0x7f050098;
        public static int log_add_block = 0x7f050099;
        public static int log_block_range = 0x7f05009a;
        public static int log_clear = 0x7f05009b;
        public static int log_copy = 0x7f05009c;
        public static int log_empty = 0x7f05009d;
        public static int log_line = 0x7f05009e;
        public static int log_to_cloud = 0x7f05009f;
        public static int missed_text = 0x7f0500a0;
        public static int missed_title = 0x7f0500a1;
        public static int msg_callback = 0x7f0500a2;
        public static int msg_company = 0x7f0500a3;
        public static int msg_name = 0x7f0500a4;
        public static int msg_purpose = 0x7f0500a5;
        public static int notif_allow = 0x7f0500a6;
        public static int notif_block = 0x7f0500a7;
        public static int notif_channel = 0x7f0500a8;
        public static int notif_channel_calls = 0x7f0500a9;
        public static int notif_title = 0x7f0500aa;
        public static int open_app_settings = 0x7f0500ab;
        public static int owner_default = 0x7f0500ac;
        public static int owner_voice_desc = 0x7f0500ad;
        public static int owner_voice_done = 0x7f0500ae;
        public static int owner_voice_fgs_title = 0x7f0500af;
        public static int owner_voice_mic_desc = 0x7f0500b0;
        public static int owner_voice_no_mic = 0x7f0500b1;
        public static int owner_voice_silent = 0x7f0500b2;
        public static int owner_voice_switch = 0x7f0500b3;
        public static int owner_voice_too_short = 0x7f0500b4;
        public static int perm_contacts = 0x7f0500b5;
        public static int perm_contacts_desc = 0x7f0500b6;
        public static int perm_granted = 0x7f0500b7;
        public static int perm_mic = 0x7f0500b8;
        public static int perm_mic_desc = 0x7f0500b9;
        public static int perm_notify = 0x7f0500ba;
        public static int perm_notify_desc = 0x7f0500bb;
        public static int play = 0x7f0500bc;
        public static int privacy_note = 0x7f0500bd;
        public static int recording_notice = 0x7f0500be;
        public static int region_desc = 0x7f0500bf;
        public static int region_hk = 0x7f0500c0;
        public static int region_macau = 0x7f0500c1;
        public static int region_mainland = 0x7f0500c2;
        public static int region_overseas = 0x7f0500c3;
        public static int region_tw = 0x7f0500c4;
        public static int remove = 0x7f0500c5;
        public static int repeat_desc = 0x7f0500c6;
        public static int repeat_switch = 0x7f0500c7;
        public static int risk_high = 0x7f0500c8;
        public static int risk_high_advice = 0x7f0500c9;
        public static int risk_low = 0x7f0500ca;
        public static int risk_low_advice = 0x7f0500cb;
        public static int risk_medium = 0x7f0500cc;
        public static int rules_desc = 0x7f0500cd;
        public static int save = 0x7f0500ce;
        public static int saved = 0x7f0500cf;
        public static int section_allow = 0x7f0500d0;
        public static int section_block = 0x7f0500d1;
        public static int section_bot = 0x7f0500d2;
        public static int section_bot_log = 0x7f0500d3;
        public static int section_cloud = 0x7f0500d4;
        public static int section_cloud_log = 0x7f0500d5;
        public static int section_country = 0x7f0500d6;
        public static int section_language = 0x7f0500d7;
        public static int section_log = 0x7f0500d8;
        public static int section_region = 0x7f0500d9;
        public static int section_rules = 0x7f0500da;
        public static int section_shared = 0x7f0500db;
        public static int section_test = 0x7f0500dc;
        public static int share = 0x7f0500dd;
        public static int share_title = 0x7f0500de;
        public static int shared_desc = 0x7f0500df;
        public static int shared_failed = 0x7f0500e0;
        public static int shared_never = 0x7f0500e1;
        public static int shared_status = 0x7f0500e2;
        public static int shared_switch = 0x7f0500e3;
        public static int shared_sync = 0x7f0500e4;
        public static int sig_code = 0x7f0500e5;
        public static int sig_impersonation = 0x7f0500e6;
        public static int sig_link = 0x7f0500e7;
        public static int sig_money = 0x7f0500e8;
        public static int sig_move_chat = 0x7f0500e9;
        public static int sig_odd_link = 0x7f0500ea;
        public static int sig_scam_story = 0x7f0500eb;
        public static int sig_urgent = 0x7f0500ec;
        public static int stats_line = 0x7f0500ed;
        public static int status_off = 0x7f0500ee;
        public static int status_off_desc = 0x7f0500ef;
        public static int status_on = 0x7f0500f0;
        public static int status_on_desc = 0x7f0500f1;
        public static int status_unavailable = 0x7f0500f2;
        public static int stop = 0x7f0500f3;
        public static int stranger_switch = 0x7f0500f4;
        public static int tagline = 0x7f0500f5;
        public static int test_btn = 0x7f0500f6;
        public static int test_hint = 0x7f0500f7;
        public static int test_result = 0x7f0500f8;
        public static int toast_allowed = 0x7f0500f9;
        public static int toast_blocked = 0x7f0500fa;
        public static int today_count = 0x7f0500fb;
        public static int who_caller = 0x7f0500fc;
        public static int who_mirage = 0x7f0500fd;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_bg = 0x7f030000;
        public static int ic_launcher_fg = 0x7f030001;
        public static int ic_stat_shield = 0x7f030002;

        private drawable() {}
    }
}
