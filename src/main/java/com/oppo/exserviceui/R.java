package com.oppo.exserviceui;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int ads_transparent=0x7f04001a;
        public static final int black_color=0x7f040006;
        public static final int color_background=0x7f040013;
        public static final int color_orenge=0x7f040015;
        public static final int color_white=0x7f040014;
        public static final int dialog_title_blue=0x7f04001c;
        public static final int download_video_color=0x7f040049;
        public static final int foreground_background_color=0x7f040004;
        public static final int img_text_background_color=0x7f04004a;
        public static final int ivory=0x7f040001;
        public static final int lightyellow=0x7f040002;
        public static final int listview_selector=0x7f04000a;
        public static final int local_video_color=0x7f040048;
        public static final int mini_record_name_color=0x7f040023;
        public static final int mini_record_progress_color=0x7f040024;
        public static final int no_video_info_color=0x7f040016;
        public static final int oppo_download_text_color=0x7f040009;
        public static final int oppo_font_green=0x7f04004c;
        public static final int oppo_font_white=0x7f04004d;
        public static final int oppo_option_menu_bar_big_text_color=0x7f04000b;
        public static final int oppo_option_menu_bar_big_text_color_disable=0x7f04000c;
        public static final int oppo_rate_disselect=0x7f04004f;
        public static final int oppo_rate_select=0x7f04004e;
        public static final int oppo_rate_text_normal=0x7f040050;
        public static final int oppo_shadow_color=0x7f040051;
        public static final int pad_button_new_green=0x7f040037;
        public static final int pad_editor_hint_text_color=0x7f040039;
        public static final int pad_input_text_color=0x7f040034;
        public static final int pad_line_one_text_color=0x7f04003a;
        public static final int pad_line_two_text_color=0x7f04003b;
        public static final int pad_my_main_adapter_text_color=0x7f040035;
        public static final int pad_my_main_text_color=0x7f040036;
        public static final int pad_my_main_update_text_color=0x7f040040;
        public static final int pad_qiyi_green=0x7f04003c;
        public static final int pad_qiyi_grey=0x7f04003d;
        public static final int pad_search_fullscreen_bg=0x7f04003f;
        public static final int pad_search_noresult=0x7f04003e;
        public static final int pad_top_album_detail=0x7f04002e;
        public static final int pad_top_album_play_times=0x7f04002d;
        public static final int pad_top_txt_bg=0x7f040038;
        public static final int pad_topbar_button_textColor=0x7f040030;
        public static final int pad_topbar_textview_textColor=0x7f040031;
        public static final int pad_topbar_version_textview_textColor=0x7f040032;
        public static final int pad_update_app_textColor=0x7f040033;
        public static final int pad_variety_focus_albumPS_Color=0x7f04002f;
        public static final int phone_baidu_voice_control_button_default_color=0x7f040043;
        public static final int phone_baidu_voice_control_button_selected_color=0x7f040044;
        public static final int phone_baidu_voice_hint_text_one_color=0x7f040041;
        public static final int phone_baidu_voice_hint_text_two_color=0x7f040042;
        public static final int phone_bg=0x7f04001d;
        public static final int phone_category_sort_txt_color=0x7f040046;
        public static final int phone_category_sort_txt_select_color=0x7f040045;
        public static final int phone_play_land_left_bg=0x7f040021;
        public static final int phone_play_land_right_bg=0x7f040022;
        public static final int phone_top_gray=0x7f04001e;
        public static final int phone_top_txt_bg=0x7f04001f;
        public static final int phone_top_txt_select_bg=0x7f040020;
        public static final int phone_variety_focus_bgColor=0x7f04002b;
        public static final int phone_variety_focus_hot_textColor=0x7f04002a;
        public static final int phone_variety_focus_normal_textColor=0x7f04002c;
        public static final int play_textbottom_textColor=0x7f040029;
        public static final int play_textcommon_textColor=0x7f040028;
        public static final int qisheng_black=0x7f040026;
        public static final int qisheng_red=0x7f040027;
        public static final int qisheng_white=0x7f040025;
        public static final int qiyi_ad_txt=0x7f040012;
        public static final int qiyi_dark_grey=0x7f04000f;
        public static final int qiyi_green=0x7f040010;
        public static final int qiyi_grey=0x7f04000e;
        public static final int qiyi_index_txt_bg=0x7f040011;
        public static final int qiyi_main=0x7f04000d;
        public static final int text_num_gray=0x7f04001b;
        public static final int transparent=0x7f040019;
        public static final int umeng_top_checked=0x7f040018;
        public static final int umeng_top_unchecked=0x7f040017;
        public static final int video_duration=0x7f040008;
        public static final int video_name=0x7f040007;
        public static final int view_pager_color=0x7f040047;
        public static final int vistor_video_color=0x7f04004b;
        public static final int volume_view_text_textcolor=0x7f040052;
        public static final int white=0x7f040000;
        public static final int white_color=0x7f040005;
        public static final int yellow=0x7f040003;
    }
    public static final class dimen {
        public static final int volume_bg_marginTop=0x7f070002;
        public static final int volume_text_marginTop=0x7f070000;
        public static final int volume_type_marginTop=0x7f070001;
        public static final int volume_view_text_textsize=0x7f070003;
    }
    public static final class drawable {
        public static final int drag_screen_background=0x7f020000;
        public static final int drag_screen_background_left=0x7f020001;
        public static final int drag_screen_background_right=0x7f020002;
        public static final int gallerytips_background=0x7f020018;
        public static final int left_drag_to_normal=0x7f020003;
        public static final int left_drag_to_normal_normal=0x7f020004;
        public static final int left_drag_to_normal_pressed=0x7f020005;
        public static final int oppo_screen_shot_down_pic=0x7f020006;
        public static final int oppo_screen_shot_up_pic=0x7f020007;
        public static final int right_drag_to_normal=0x7f020008;
        public static final int right_drag_to_normal_normal=0x7f020009;
        public static final int right_drag_to_normal_pressed=0x7f02000a;
        public static final int volume_bg=0x7f02000b;
        public static final int volume_call=0x7f02000c;
        public static final int volume_media=0x7f02000d;
        public static final int volume_media_none=0x7f02000e;
        public static final int volume_progress_left=0x7f02000f;
        public static final int volume_progress_right=0x7f020010;
        public static final int volume_ring=0x7f020011;
        public static final int volume_silent=0x7f020012;
        public static final int volume_system=0x7f020013;
        public static final int volume_vibrate=0x7f020014;
        public static final int screen_background_black=0x7f020015;
        public static final int translucent_background=0x7f020016;
        public static final int transparent_background=0x7f020017;
    }
    public static final class id {
        public static final int double_click=0x7f080000;
        public static final int log=0x7f080002;
        public static final int pick_up_phone=0x7f080001;
        public static final int volumeFrame=0x7f080003;
        public static final int volumeProgress=0x7f080004;
        public static final int volumeText=0x7f080006;
        public static final int volumeType=0x7f080005;
    }
    public static final class integer {
        public static final int config_volume_shadow_dx=0x7f050000;
        public static final int config_volume_shadow_dy=0x7f050001;
        public static final int config_volume_shadow_radius=0x7f050002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int volume_view=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f060002;
        public static final int hello=0x7f060001;
        public static final int oppo_config_charging_notify_sound=0x7f060000;
        public static final int oppo_screen_drag_tips_text=0x7f060009;
        public static final int oppo_screen_drag_tips_text_down=0x7f06000a;
        public static final int oppo_screen_shot_down_text=0x7f060004;
        public static final int oppo_screen_shot_up_text=0x7f060003;
        public static final int oppo_screen_toast_hint=0x7f06000b;
        public static final int oppo_volume_call=0x7f060008;
        public static final int oppo_volume_media=0x7f060005;
        public static final int oppo_volume_ringtone=0x7f060007;
        public static final int oppo_volume_system=0x7f060006;
    }
}
