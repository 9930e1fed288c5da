package com.weltevia.companion;

public final class R {
    private R() {
    }

    /**
     * String ids for the app.
     */
    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001e;
        public static int default_web_client_id = 0x7f0f0045;
        public static int gcm_defaultSenderId = 0x7f0f004e;
        public static int google_api_key = 0x7f0f004f;
        public static int google_app_id = 0x7f0f0050;
        public static int google_crash_reporting_api_key = 0x7f0f0051;
        public static int google_sign_in_web_client_id = 0x7f0f0052;
        public static int google_storage_bucket = 0x7f0f0053;
        public static int main_mic = 0x7f0f0067;
        public static int main_permissions_reminder = 0x7f0f0068;
        public static int main_press_to_talk = 0x7f0f0069;
        public static int main_status_listening = 0x7f0f006a;
        public static int main_status_processing = 0x7f0f006b;
        public static int main_status_ready = 0x7f0f006c;
        public static int main_status_speaking = 0x7f0f006d;
        public static int main_stop_talking = 0x7f0f006e;
        public static int main_subscription_free = 0x7f0f006f;
        public static int main_subscription_tester = 0x7f0f0070;
        public static int main_transcript_gem = 0x7f0f0071;
        public static int main_transcript_you = 0x7f0f0072;
        public static int main_trial_days = 0x7f0f0073;
        public static int main_user_guest = 0x7f0f0074;
        public static int main_user_line = 0x7f0f0075;
        public static int onboarding_api_key_hint = 0x7f0f00ca;
        public static int onboarding_api_key_instructions = 0x7f0f00cb;
        public static int onboarding_api_key_invalid = 0x7f0f00cc;
        public static int onboarding_api_key_open_studio = 0x7f0f00cd;
        public static int onboarding_api_key_paste = 0x7f0f00ce;
        public static int onboarding_api_key_studio_url = 0x7f0f00cf;
        public static int onboarding_api_key_title = 0x7f0f00d0;
        public static int onboarding_back = 0x7f0f00d1;
        public static int onboarding_continue = 0x7f0f00d2;
        public static int onboarding_next = 0x7f0f00d3;
        public static int onboarding_permissions = 0x7f0f00d4;
        public static int onboarding_permissions_body = 0x7f0f00d5;
        public static int onboarding_permissions_partial = 0x7f0f00d6;
        public static int onboarding_permissions_request = 0x7f0f00d7;
        public static int onboarding_permissions_title = 0x7f0f00d8;
        public static int onboarding_sign_in = 0x7f0f00d9;
        public static int onboarding_sign_in_error = 0x7f0f00da;
        public static int onboarding_sign_in_required = 0x7f0f00db;
        public static int onboarding_skip = 0x7f0f00dc;
        public static int onboarding_step_indicator = 0x7f0f00dd;
        public static int onboarding_title = 0x7f0f00de;
        public static int onboarding_welcome_body = 0x7f0f00df;
        public static int onboarding_welcome_title = 0x7f0f00e0;
        public static int project_id = 0x7f0f00e6;
        public static int settings_about = 0x7f0f00eb;
        public static int settings_account = 0x7f0f00ec;
        public static int settings_audio = 0x7f0f00ed;
        public static int settings_placeholder_body = 0x7f0f00ee;
        public static int settings_sign_out = 0x7f0f00ef;
        public static int settings_signed_in_as = 0x7f0f00f0;
        public static int settings_subscription = 0x7f0f00f1;
        public static int settings_title = 0x7f0f00f2;
        public static int status_connecting = 0x7f0f00f6;
        public static int status_error = 0x7f0f00f7;
        public static int status_listening = 0x7f0f00f8;
        public static int status_ready = 0x7f0f00f9;
        public static int status_speaking = 0x7f0f00fa;
        public static int status_subscription_active = 0x7f0f00fb;
        public static int status_trial_active = 0x7f0f00fc;
        public static int status_trial_expired = 0x7f0f00fd;
        public static int subscription_available_plans = 0x7f0f00fe;
        public static int subscription_change_plan = 0x7f0f00ff;
        public static int subscription_current_badge = 0x7f0f0100;
        public static int subscription_current_plan = 0x7f0f0101;
        public static int subscription_error = 0x7f0f0102;
        public static int subscription_manage_stripe = 0x7f0f0103;
        public static int subscription_switch_cancel = 0x7f0f0104;
        public static int subscription_switch_confirm_message = 0x7f0f0105;
        public static int subscription_switch_confirm_message_simple = 0x7f0f0106;
        public static int subscription_switch_confirm_title = 0x7f0f0107;
        public static int subscription_switch_ok = 0x7f0f0108;
        public static int subscription_switched = 0x7f0f0109;
        public static int subscription_title = 0x7f0f010a;
        public static int checkout_title = 0x7f0f0030;
    }

    /**
     * Layout IDs for the app.
     */
    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001d;
        public static int activity_main_connected = 0x7f0b001e;
        public static int activity_onboarding = 0x7f0b001f;
        public static int activity_settings = 0x7f0b0020;
        public static int activity_subscription = 0x7f0b0021;
        public static int activity_checkout = 0x7f0b001c;
        public static int item_plan = 0x7f0b0036;
    }

    /**
     * Button, layout, element IDs for the app.
     */
    public static final class id {
        private id() {
        }

        public static int toolbar = 0x7f080205;

        public static int button_primary = 0x7f080073;
        public static int button_secondary = 0x7f080075;

        public static int button_stop = 0x7f080079;
        public static int button_press_to_talk = 0x7f080072;
        public static int step_indicator = 0x7f0801cf;
        public static int title = 0x7f080201;
        public static int subtitle = 0x7f0801d4;
        public static int button_google_sign_in = 0x7f08006e;
        public static int input_layout_api_key = 0x7f080100;
        public static int edit_api_key = 0x7f0800c6;
        public static int button_paste_api_key = 0x7f080071;
        public static int button_open_aistudio = 0x7f080070;
        public static int status_card = 0x7f0801ce;
        public static int footer_info = 0x7f0800e0;
        public static int panel_api_key = 0x7f080175;
        public static int panel_permissions = 0x7f080176;
        public static int button_request_permissions = 0x7f080074;
        public static int panel_welcome = 0x7f080177;
        public static int text_status = 0x7f0801f6;
        public static int audio_level = 0x7f080056;
        public static int scroll_transcript = 0x7f08019e;
        public static int text_transcript = 0x7f0801f8;
        public static int button_skip = 0x7f080078;
        public static int button_sign_out = 0x7f080077;
        public static int text_user_info = 0x7f0801f9;
        public static int button_settings = 0x7f080076;
        public static int text_subscription_status = 0x7f0801f7;
        public static int button_subscription = 0x7f08007a;
        public static int button_manage_stripe = 0x7f08006f;
        public static int text_signed_in_as = 0x7f0801f5;
        public static int progress_bar = 0x7f080186;
        public static int text_error = 0x7f0801ec;
        public static int button_test_audio = 0x7f08007b;
        public static int text_current_plan = 0x7f0801eb;
        public static int card_plan = 0x7f08007f;
        public static int text_plan_badge = 0x7f0801f0;
        public static int text_plan_name = 0x7f0801f2;
        public static int text_plan_description = 0x7f0801f1;
        public static int text_plan_price = 0x7f0801f3;
        public static int text_plan_status = 0x7f0801f4;
        public static int recycler_plans = 0x7f08018c;
        public static int webview_checkout = 0x7f080223;
    }

    /**
     * Color ids for the app.
     */
    public static final class color {
        private color() {
        }

        public static int md_theme_primary = 0x7f0502c5;
        public static int md_theme_primary_container = 0x7f0502c6;
        public static int stop_button_red = 0x7f05030e;
        public static int transcript_gem = 0x7f050317;
        public static int transcript_you = 0x7f050318;
    }

    /**
     * Style ids for the app.
     */
    public static final class style {
        private style() {
        }

        public static int Theme_WelteviaCompanion = 0x7f100276;
    }

    /**
     * Dimension ids for the app.
     */
    public static final class dimen {
        private dimen() {
        }

        public static int plan_card_stroke_active = 0x7f06031d;
        public static int plan_card_stroke_default = 0x7f06031e;
    }

    /**
     * Drawable ids for the app.
     */
    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 0x7f0700a6;
        public static int ic_close = 0x7f0700a4;
    }
}
