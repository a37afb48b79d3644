package io.github.quaralor.playondlna;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;

        public static int dark_grey = 0x7f05002c;

        public static int green = 0x7f050035;

        public static int ic_launcher_background = 0x7f050038;

        public static int icon_color = 0x7f050039;

        public static int purple_200 = 0x7f050050;

        public static int purple_500 = 0x7f050051;

        public static int purple_700 = 0x7f050052;

        public static int teal_200 = 0x7f05005f;

        public static int teal_700 = 0x7f050060;

        public static int very_dark_green = 0x7f050065;

        public static int very_dark_grey = 0x7f050066;

        public static int white = 0x7f050067;
    }

    public static final class drawable {
        private drawable() {}

        public static int playondlna_icon = 0x7f07006d;

        public static int progress_bar = 0x7f07006e;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class raw {
        private raw() {}

        public static int playlist_album_cover = 0x7f0d0006;
    }

    public static final class string {
        private string() {}

        public static int add_device_url = 0x7f0e001b;

        public static int add_to_playlist = 0x7f0e001c;

        public static int all_clear = 0x7f0e001d;

        public static int app_name = 0x7f0e001f;

        public static int app_version = 0x7f0e0020;

        public static int available_players = 0x7f0e0022;

        public static int become_sponsor = 0x7f0e0023;

        public static int buy_coffee = 0x7f0e0024;

        public static int cache_cleared = 0x7f0e0025;

        public static int cache_desc = 0x7f0e0026;

        public static int cache_title = 0x7f0e0027;

        public static int cache_usage = 0x7f0e0028;

        public static int cache_usage_value = 0x7f0e0029;

        public static int cancel = 0x7f0e0031;

        public static int clear_cache = 0x7f0e0032;

        public static int clear_library_dialog_message = 0x7f0e0033;

        public static int clear_library_dialog_title = 0x7f0e0034;

        public static int create_issue = 0x7f0e0037;

        public static int create_playlist = 0x7f0e0038;

        public static int delete = 0x7f0e003b;

        public static int delete_playlist = 0x7f0e003c;

        public static int delete_playlist_message = 0x7f0e003d;

        public static int device_icon = 0x7f0e003e;

        public static int device_url_hint = 0x7f0e003f;

        public static int discussions = 0x7f0e0040;

        public static int donate = 0x7f0e0041;

        public static int download_failed = 0x7f0e0042;

        public static int error_processing_link = 0x7f0e0044;

        public static int error_video_requires_authentication = 0x7f0e0045;

        public static int favorite = 0x7f0e0046;

        public static int favorite_devices_desc = 0x7f0e0047;

        public static int favorite_devices_title = 0x7f0e0048;

        public static int feedback_desc = 0x7f0e0049;

        public static int financial_support_desc = 0x7f0e004a;

        public static int force_playondlna_managed_playlist = 0x7f0e004b;

        public static int give_star = 0x7f0e004c;

        public static int info_title = 0x7f0e004f;

        public static int issue = 0x7f0e0050;

        public static int join_discussions = 0x7f0e0051;

        public static int liberapay = 0x7f0e0052;

        public static int library_playlists = 0x7f0e0053;

        public static int library_videos = 0x7f0e0054;

        public static int location_not_reachable = 0x7f0e0055;

        public static int location_not_renderer = 0x7f0e0056;

        public static int multicast_disabled = 0x7f0e0090;

        public static int nav_library = 0x7f0e0091;

        public static int nav_play = 0x7f0e0092;

        public static int nav_settings = 0x7f0e0093;

        public static int next = 0x7f0e0095;

        public static int no_entries = 0x7f0e0096;

        public static int no_media_selected = 0x7f0e0097;

        public static int no_playlist_videos = 0x7f0e0098;

        public static int no_playlists = 0x7f0e0099;

        public static int no_playlists_to_add = 0x7f0e009a;

        public static int notification_channel_name = 0x7f0e009c;

        public static int notification_text = 0x7f0e009d;

        public static int notification_title = 0x7f0e009e;

        public static int or = 0x7f0e009f;

        public static int paste_link_from_clipboard = 0x7f0e00a0;

        public static int pause = 0x7f0e00a1;

        public static int play = 0x7f0e00a2;

        public static int play_playlist = 0x7f0e00a3;

        public static int playback_failed = 0x7f0e00a4;

        public static int player_incompatible = 0x7f0e00a5;

        public static int player_managed = 0x7f0e00a6;

        public static int playlist = 0x7f0e00a7;

        public static int playlist_download_position = 0x7f0e00a8;

        public static int playlist_import_summary = 0x7f0e00a9;

        public static int playlist_import_summary_title = 0x7f0e00aa;

        public static int playlist_missing_videos = 0x7f0e00ab;

        public static int playlist_name = 0x7f0e00ac;

        public static int playlist_no_playable_videos = 0x7f0e00ad;

        public static int playlist_video_count = 0x7f0e00ae;

        public static int playlist_with_management = 0x7f0e00af;

        public static int playondlna_managed = 0x7f0e00b0;

        public static int prefer_quality = 0x7f0e00b1;

        public static int previous = 0x7f0e00b2;

        public static int q_1080p = 0x7f0e00b3;

        public static int q_1440p = 0x7f0e00b4;

        public static int q_2160p = 0x7f0e00b5;

        public static int q_360p = 0x7f0e00b6;

        public static int q_480p = 0x7f0e00b7;

        public static int q_720p = 0x7f0e00b8;

        public static int refresh = 0x7f0e00bb;

        public static int remove_from_playlist = 0x7f0e00bc;

        public static int rename_playlist = 0x7f0e00bd;

        public static int save = 0x7f0e00be;

        public static int save_device = 0x7f0e00bf;

        public static int sponsor = 0x7f0e00c3;

        public static int src_link = 0x7f0e00c4;

        public static int star = 0x7f0e00c5;

        public static int stop = 0x7f0e00ca;

        public static int subtitles_external_desc = 0x7f0e00cb;

        public static int subtitles_internal_desc = 0x7f0e00cc;

        public static int subtitles_internal_label = 0x7f0e00cd;

        public static int subtitles_locale_label = 0x7f0e00ce;

        public static int subtitles_title = 0x7f0e00cf;

        public static int support_desc_1 = 0x7f0e00d0;

        public static int support_desc_2 = 0x7f0e00d1;

        public static int support_on_liberapay = 0x7f0e00d2;

        public static int support_title = 0x7f0e00d3;

        public static int url_discussions = 0x7f0e00d9;

        public static int url_github = 0x7f0e00da;

        public static int url_issues = 0x7f0e00db;

        public static int url_liberapay = 0x7f0e00dc;

        public static int url_paypal = 0x7f0e00dd;

        public static int url_releases = 0x7f0e00de;

        public static int url_sponsor = 0x7f0e00df;

        public static int video_quality_desc = 0x7f0e00e0;

        public static int video_quality_title = 0x7f0e00e1;

        public static int wlan_disconnected = 0x7f0e00e2;

        public static int wlan_protection_desc = 0x7f0e00e3;

        public static int wlan_protection_label = 0x7f0e00e4;

        public static int wlan_protection_title = 0x7f0e00e5;
    }

    public static final class style {
        private style() {}

        public static int Theme_PlayOnDlna = 0x7f0f0115;

        public static int Theme_PlayOnDlna_Splash = 0x7f0f0116;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f110000;

        public static int data_extraction_rules = 0x7f110001;
    }
}
