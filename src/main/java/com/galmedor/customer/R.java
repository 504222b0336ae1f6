package com.galmedor.customer;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int icon_bg = 0x7f04000f;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_tile_shield = 0x7f06001b;
    public static int logo_full = 0x7f06001c;
    public static int logo_mark = 0x7f06001d;
  }

  public static final class font {
    private font() {
    }

    public static int vazirmatn_bold = 0x7f070000;
    public static int vazirmatn_medium = 0x7f070001;
    public static int vazirmatn_regular = 0x7f070002;
    public static int vazirmatn_semibold = 0x7f070003;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 0x7f0b0000;
    public static int ic_launcher_foreground = 0x7f0b0001;
  }

  public static final class raw {
    private raw() {
    }

    public static int login_logo = 0x7f0c0001;
  }

  public static final class string {
    private string() {
    }

    public static int action_back = 0x7f0d0000;
    public static int action_cancel = 0x7f0d0001;
    public static int action_change_server = 0x7f0d0002;
    public static int action_connect = 0x7f0d0003;
    public static int action_forgot_password = 0x7f0d0004;
    public static int action_login = 0x7f0d0005;
    public static int action_logout = 0x7f0d0006;
    public static int action_manage_subscription = 0x7f0d0007;
    public static int action_refresh_servers = 0x7f0d0008;
    public static int action_retest_ping = 0x7f0d0009;
    public static int action_retry = 0x7f0d000a;
    public static int action_save = 0x7f0d000b;
    public static int action_send = 0x7f0d000c;
    public static int app_name = 0x7f0d000e;
    public static int error_fetch_subscription = 0x7f0d002d;
    public static int error_fill_all = 0x7f0d002e;
    public static int error_locked = 0x7f0d002f;
    public static int error_network = 0x7f0d0030;
    public static int error_no_active_subscription = 0x7f0d0031;
    public static int error_pin_mismatch = 0x7f0d0032;
    public static int error_pin_must_be_6_digits = 0x7f0d0033;
    public static int error_send_failed = 0x7f0d0034;
    public static int error_username_not_found = 0x7f0d0035;
    public static int error_wrong_password = 0x7f0d0036;
    public static int forgot_password_desc = 0x7f0d0038;
    public static int forgot_password_title = 0x7f0d0039;
    public static int gcm_defaultSenderId = 0x7f0d003a;
    public static int google_api_key = 0x7f0d003b;
    public static int google_app_id = 0x7f0d003c;
    public static int google_crash_reporting_api_key = 0x7f0d003d;
    public static int google_storage_bucket = 0x7f0d003e;
    public static int label_confirm_pin = 0x7f0d0041;
    public static int label_connection_info = 0x7f0d0042;
    public static int label_current_server = 0x7f0d0043;
    public static int label_download = 0x7f0d0044;
    public static int label_expires = 0x7f0d0045;
    public static int label_gb_remaining = 0x7f0d0046;
    public static int label_gb_total = 0x7f0d0047;
    public static int label_ip_address = 0x7f0d0048;
    public static int label_my_subscription = 0x7f0d0049;
    public static int label_new_pin = 0x7f0d004a;
    public static int label_old_pin = 0x7f0d004b;
    public static int label_other_servers = 0x7f0d004c;
    public static int label_pin = 0x7f0d004d;
    public static int label_ping_failed = 0x7f0d004e;
    public static int label_proxy_address = 0x7f0d004f;
    public static int label_proxy_password = 0x7f0d0050;
    public static int label_proxy_username = 0x7f0d0051;
    public static int label_remaining = 0x7f0d0052;
    public static int label_servers = 0x7f0d0053;
    public static int label_time_unlimited = 0x7f0d0054;
    public static int label_unlimited_data = 0x7f0d0055;
    public static int label_upload = 0x7f0d0056;
    public static int label_username = 0x7f0d0057;
    public static int menu_app_version = 0x7f0d0091;
    public static int menu_invite_friends = 0x7f0d0092;
    public static int menu_renew_purchase = 0x7f0d0093;
    public static int menu_report_issue = 0x7f0d0094;
    public static int menu_support = 0x7f0d0095;
    public static int menu_website = 0x7f0d0096;
    public static int nav_home = 0x7f0d0097;
    public static int nav_quick_connect = 0x7f0d0098;
    public static int nav_subscription = 0x7f0d0099;
    public static int project_id = 0x7f0d009c;
    public static int proxy_share_needs_connection = 0x7f0d009d;
    public static int settings_change_pin = 0x7f0d00a1;
    public static int settings_coming_soon = 0x7f0d00a2;
    public static int settings_kill_switch = 0x7f0d00a3;
    public static int settings_kill_switch_desc = 0x7f0d00a4;
    public static int settings_language = 0x7f0d00a5;
    public static int settings_language_en = 0x7f0d00a6;
    public static int settings_language_fa = 0x7f0d00a7;
    public static int settings_proxy_share = 0x7f0d00a8;
    public static int settings_proxy_share_desc = 0x7f0d00a9;
    public static int settings_select_apps = 0x7f0d00aa;
    public static int settings_split_tunnel = 0x7f0d00ab;
    public static int settings_theme = 0x7f0d00ac;
    public static int settings_title = 0x7f0d00ad;
    public static int split_tunnel_allow = 0x7f0d00ae;
    public static int split_tunnel_block = 0x7f0d00af;
    public static int split_tunnel_off = 0x7f0d00b0;
    public static int status_connected = 0x7f0d00b5;
    public static int status_connected_to = 0x7f0d00b6;
    public static int status_connecting = 0x7f0d00b7;
    public static int status_loading_ip = 0x7f0d00b8;
    public static int status_loading_usage = 0x7f0d00b9;
    public static int status_switching_server = 0x7f0d00ba;
    public static int status_tap_to_connect = 0x7f0d00bb;
    public static int support_contact_link = 0x7f0d00bc;
    public static int theme_dark = 0x7f0d00c0;
    public static int theme_light = 0x7f0d00c1;
    public static int theme_system = 0x7f0d00c2;
    public static int toast_error_generic = 0x7f0d00c3;
    public static int toast_ip_copied = 0x7f0d00c4;
    public static int toast_link_copied = 0x7f0d00c5;
    public static int toast_pin_changed = 0x7f0d00c6;
    public static int toast_pin_sent = 0x7f0d00c7;
    public static int toast_servers_load_failed = 0x7f0d00c8;
    public static int toast_subscription_not_loaded = 0x7f0d00c9;
    public static int toast_vpn_connect_failed = 0x7f0d00ca;
    public static int toast_vpn_permission_denied = 0x7f0d00cb;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_GalmeDor = 0x7f0e000a;
  }
}
