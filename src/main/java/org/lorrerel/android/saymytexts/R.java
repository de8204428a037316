package org.lorrerel.android.saymytexts;

public final class R {
    public static final class array {
        public static final int preferences_reading_profile_entries=0x7f040001;
        public static final int preferences_reading_profile_values=0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int logo=0x7f020000;
        public static final int logo_small=0x7f020001;
    }
    public static final class string {
        public static final int answer_action=0x7f0a002a;
        public static final int app_description=0x7f0a000a;
        public static final int app_name=0x7f0a0009;
        public static final int ask_next_action=0x7f0a0026;
        public static final int call_action=0x7f0a0029;
        public static final int cancel_action=0x7f0a002e;
        public static final int confirm_action=0x7f0a002c;
        public static final int crash_dialog_comment_prompt=0x7f0a0024;
        public static final int crash_dialog_ok_toast=0x7f0a0025;
        public static final int crash_dialog_text=0x7f0a0023;
        public static final int crash_dialog_title=0x7f0a0022;
        public static final int crash_toast_text=0x7f0a0021;
        public static final int dictate_sms=0x7f0a0027;
        public static final int fs_song_url=0x7f0a0020;
        public static final int konami_code=0x7f0a001f;
        public static final int modifiy_action=0x7f0a002d;
        public static final int preference_ask_phone_number_message=0x7f0a001c;
        public static final int preference_ask_phone_number_title=0x7f0a001b;
        public static final int preference_block_equals_sms_key=0x7f0a0004;
        public static final int preference_block_equals_sms_label=0x7f0a0012;
        public static final int preference_documentation_key=0x7f0a0007;
        public static final int preference_documentation_label=0x7f0a0017;
        public static final int preference_documentation_url=0x7f0a0018;
        public static final int preference_enable_heisendroid_mode_key=0x7f0a0002;
        public static final int preference_enable_heisendroid_mode_label=0x7f0a0011;
        public static final int preference_enable_interaction_key=0x7f0a0001;
        public static final int preference_enable_interaction_label=0x7f0a000e;
        public static final int preference_enable_interaction_sublabel=0x7f0a000f;
        public static final int preference_issue_tracker_key=0x7f0a0008;
        public static final int preference_issue_tracker_label=0x7f0a0019;
        public static final int preference_issue_tracker_url=0x7f0a001a;
        public static final int preference_reading_profile_key=0x7f0a0000;
        public static final int preference_reading_profile_label=0x7f0a000d;
        public static final int preference_test_sms_key=0x7f0a0005;
        public static final int preference_test_sms_label=0x7f0a0013;
        public static final int preference_version_key=0x7f0a0006;
        public static final int preference_version_label=0x7f0a0016;
        public static final int preference_voice_recognizer_max_attempt_number_key=0x7f0a0003;
        public static final int preference_voice_recognizer_max_attempt_number_label=0x7f0a0010;
        public static final int preferences_about_label=0x7f0a0015;
        public static final int preferences_settings_label=0x7f0a000c;
        public static final int quit_action=0x7f0a002b;
        public static final int send_sms_confirmation=0x7f0a0028;
        public static final int sms_received=0x7f0a000b;
        public static final int test_sms_content=0x7f0a0014;
        public static final int texttospeech_init_error=0x7f0a001d;
        public static final int texttospeech_not_installed=0x7f0a001e;
        public static final int voice_not_recognized=0x7f0a002f;
    }
    public static final class xml {
        public static final int preferences=0x7f030000;
    }
}
