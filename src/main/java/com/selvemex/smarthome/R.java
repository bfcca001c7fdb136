package com.selvemex.smarthome;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_launcher = 2131034205;
        public static final int upsdk_btn_emphasis_normal_layer = 2131034315;
        public static final int upsdk_cancel_bg = 2131034316;
        public static final int upsdk_cancel_normal = 2131034317;
        public static final int upsdk_cancel_pressed_bg = 2131034318;
        public static final int upsdk_third_download_bg = 2131034319;
        public static final int upsdk_update_all_button = 2131034320;

        private drawable() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131427333;
        public static final int app_name = 2131427345;
        public static final int hello_world = 2131427460;
        public static final int hms_abort = 2131427461;
        public static final int hms_abort_message = 2131427462;
        public static final int hms_bindfaildlg_message = 2131427463;
        public static final int hms_bindfaildlg_title = 2131427464;
        public static final int hms_cancel = 2131427465;
        public static final int hms_check_failure = 2131427466;
        public static final int hms_check_no_update = 2131427467;
        public static final int hms_checking = 2131427468;
        public static final int hms_confirm = 2131427469;
        public static final int hms_download_failure = 2131427470;
        public static final int hms_download_no_space = 2131427471;
        public static final int hms_download_retry = 2131427472;
        public static final int hms_downloading = 2131427473;
        public static final int hms_downloading_loading = 2131427474;
        public static final int hms_downloading_new = 2131427475;
        public static final int hms_gamebox_name = 2131427476;
        public static final int hms_install = 2131427477;
        public static final int hms_install_message = 2131427478;
        public static final int hms_retry = 2131427479;
        public static final int hms_update = 2131427480;
        public static final int hms_update_message = 2131427481;
        public static final int hms_update_message_new = 2131427482;
        public static final int hms_update_title = 2131427483;
        public static final int upsdk_app_dl_installing = 2131427648;
        public static final int upsdk_app_download_info_new = 2131427649;
        public static final int upsdk_app_size = 2131427650;
        public static final int upsdk_app_version = 2131427651;
        public static final int upsdk_cancel = 2131427652;
        public static final int upsdk_checking_update_prompt = 2131427653;
        public static final int upsdk_choice_update = 2131427654;
        public static final int upsdk_connect_server_fail_prompt_toast = 2131427655;
        public static final int upsdk_detail = 2131427656;
        public static final int upsdk_getting_message_fail_prompt_toast = 2131427657;
        public static final int upsdk_install = 2131427658;
        public static final int upsdk_no_available_network_prompt_toast = 2131427659;
        public static final int upsdk_ota_app_name = 2131427660;
        public static final int upsdk_ota_cancel = 2131427661;
        public static final int upsdk_ota_force_cancel_new = 2131427662;
        public static final int upsdk_ota_notify_updatebtn = 2131427663;
        public static final int upsdk_ota_title = 2131427664;
        public static final int upsdk_storage_utils = 2131427665;
        public static final int upsdk_third_app_dl_cancel_download_prompt_ex = 2131427666;
        public static final int upsdk_third_app_dl_install_failed = 2131427667;
        public static final int upsdk_third_app_dl_sure_cancel_download = 2131427668;
        public static final int upsdk_update_check_no_new_version = 2131427669;
        public static final int upsdk_updating = 2131427670;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131492868;
        public static final int AppTheme = 2131492869;
        public static final int upsdkDlDialog = 2131492872;

        private style() {
        }
    }

    public static final class menu {
        public static final int main = 2131230720;

        private menu() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131165187;
        public static final int hms_download_progress = 2131165242;
        public static final int hwpush_buttons_layout = 2131165244;
        public static final int hwpush_icons_layout = 2131165245;
        public static final int hwpush_layout2 = 2131165246;
        public static final int hwpush_layout4 = 2131165247;
        public static final int hwpush_layout7 = 2131165248;
        public static final int hwpush_layout8 = 2131165249;
        public static final int push_expandable_big_image_notification = 2131165285;
        public static final int push_expandable_big_text_notification = 2131165286;
        public static final int push_pure_pic_notification = 2131165287;
        public static final int upsdk_app_dl_progress_dialog = 2131165294;
        public static final int upsdk_ota_update_view = 2131165295;

        private layout() {
        }
    }

    public static final class id {
        public static final int action = 2131099701;
        public static final int action_settings = 2131099702;
        public static final int allsize_textview = 2131099729;
        public static final int appsize_textview = 2131099751;
        public static final int big_pic = 2131099781;
        public static final int cancel_bg = 2131099782;
        public static final int cancel_imageview = 2131099783;
        public static final int content_layout = 2131099810;
        public static final int content_textview = 2131099811;
        public static final int divider = 2131100091;
        public static final int download_info_progress = 2131100092;
        public static final int hms_message_text = 2131100294;
        public static final int hms_progress_bar = 2131100295;
        public static final int hms_progress_text = 2131100296;
        public static final int icon = 2131100322;
        public static final int line1 = 2131100377;
        public static final int line3 = 2131100378;
        public static final int linear_buttons = 2131100379;
        public static final int linear_icons = 2131100380;
        public static final int login = 2131100385;
        public static final int name_layout = 2131100543;
        public static final int name_textview = 2131100544;
        public static final int password = 2131100602;
        public static final int push_big_bigtext_defaultView = 2131100629;
        public static final int push_big_bigview_defaultView = 2131100630;
        public static final int push_big_defaultView = 2131100631;
        public static final int push_big_notification = 2131100632;
        public static final int push_big_notification_content = 2131100633;
        public static final int push_big_notification_date = 2131100634;
        public static final int push_big_notification_icon = 2131100635;
        public static final int push_big_notification_icon2 = 2131100636;
        public static final int push_big_notification_title = 2131100637;
        public static final int push_big_pic_default_Content = 2131100638;
        public static final int push_big_text_notification_area = 2131100639;
        public static final int push_pure_bigview_banner = 2131100640;
        public static final int push_pure_bigview_expanded = 2131100641;
        public static final int right_btn = 2131100670;
        public static final int scroll_layout = 2131100723;
        public static final int size_layout = 2131100737;
        public static final int small_btn = 2131100739;
        public static final int smallicon = 2131100740;
        public static final int status_bar_latest_event_content = 2131100751;
        public static final int text = 2131100761;
        public static final int third_app_dl_progress_text = 2131100762;
        public static final int third_app_dl_progressbar = 2131100763;
        public static final int third_app_warn_text = 2131100764;
        public static final int title = 2131100765;
        public static final int version_layout = 2131100767;
        public static final int version_textview = 2131100768;

        private id() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2130968576;
        public static final int activity_vertical_margin = 2130968577;
        public static final int emui_master_body_2 = 2130968578;
        public static final int emui_master_subtitle = 2130968579;
        public static final int margin_l = 2130968580;
        public static final int margin_m = 2130968581;
        public static final int margin_xs = 2130968582;

        private dimen() {
        }
    }

    public static final class color {
        public static final int emui_color_gray_1 = 2130903058;
        public static final int emui_color_gray_10 = 2130903059;
        public static final int emui_color_gray_7 = 2130903060;
        public static final int upsdk_blue_text_007dff = 2130903066;
        public static final int upsdk_category_button_select_pressed = 2130903067;
        public static final int upsdk_white = 2130903068;

        private color() {
        }
    }
}
