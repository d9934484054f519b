/*
 * Groups the generated R constants by resource kind into static int and int[] fields, so callers
 * reach layouts, view ids, strings, drawables, colors, dimensions, booleans, integers, menus, a
 * style and styleable attributes through one class. Each field copies its R value when the class
 * is initialized, so a field and its R entry always hold the same id. The class holds no logic.
 */
package com.wellelix.android.athena;

/**
 * The resource names the code uses, each mapped to its value in the aapt-made R. Where two names stand
 * for one resource (ColorRes.blue1 and ColorIds.blue1, string and StringIds) they give the same value.
 */
public final class AppResources {

    /**
     * Layout resource ids, as passed to setContentView or LayoutInflater.inflate.
     */
    public static final class LayoutIds {
        public static final int accounts = R.layout.accounts;
        public static final int activity_about = R.layout.activity_about;
        public static final int activity_dashboard = R.layout.activity_dashboard;
        public static final int activity_log = R.layout.activity_log;
        public static final int activity_malware = R.layout.activity_malware;
        public static final int activity_settings = R.layout.activity_settings;
        public static final int fragment_about = R.layout.fragment_about;
        public static final int fragment_home = R.layout.fragment_home;
        public static final int fragment_logrecord = R.layout.fragment_logrecord;
        public static final int fragment_logrecord_list = R.layout.fragment_logrecord_list;
        public static final int fragment_securityaction = R.layout.fragment_securityaction;
        public static final int installer = R.layout.installer;
        public static final int installer_item = R.layout.installer_item;
        public static final int layout_about = R.layout.layout_about;
        public static final int log = R.layout.log;
        public static final int managed_profile_fragment = R.layout.managed_profile_fragment;
        public static final int notification = R.layout.notification;
        public static final int open_source_license_dialog = R.layout.open_source_license_dialog;
        public static final int policy = R.layout.policy;
        public static final int status = R.layout.status;
        // hostui
        public static final int library = R.layout.library;
        public static final int library_item = R.layout.library_item;
    }

    /**
     * View ids for findViewById. Some names here also appear in StringIds (accounts_help,
     * email_logs, status_about, library_item_info). R.id and R.string are separate resource types,
     * so each such pair holds two different values and must not be swapped.
     */
    public static final class ViewIds {
        public static final int accounts_begin = R.id.accounts_begin;
        public static final int accounts_help = R.id.accounts_help;
        public static final int accounts_icon = R.id.accounts_icon;
        public static final int accounts_type = R.id.accounts_type;
        public static final int action_about = R.id.action_about;
        public static final int action_activity_log = R.id.action_activity_log;
        public static final int action_settings = R.id.action_settings;
        public static final int button_close = R.id.button_close;
        public static final int button_fix_now = R.id.button_fix_now;
        public static final int button_profile = R.id.button_profile;
        public static final int button_scan_now = R.id.button_scan_now;
        public static final int button_stop_scan = R.id.button_stop_scan;
        public static final int container = R.id.container;
        public static final int contentAbout = R.id.contentAbout;
        public static final int deviceadmintv = R.id.deviceadmintv;
        public static final int deviceIdtv = R.id.deviceIdtv;
        public static final int email_logs = R.id.email_logs;
        public static final int footer_title = R.id.footer_title;
        public static final int fragmentContainer = R.id.fragmentContainer;
        public static final int image_list_Item = R.id.image_list_Item;
        public static final int image_scan_progress = R.id.image_scan_progress;
        public static final int image_security_action = R.id.image_security_action;
        public static final int image_status_permission_icon = R.id.image_status_permission_icon;
        public static final int installer_item_icon = R.id.installer_item_icon;
        public static final int installer_item_name = R.id.installer_item_name;
        public static final int installer_list = R.id.installer_list;
        public static final int ipAddtv = R.id.ipAddtv;
        public static final int layout_scan_off = R.id.layout_scan_off;
        public static final int layout_scan_on = R.id.layout_scan_on;
        public static final int layout_status_permission_box = R.id.layout_status_permission_box;
        public static final int list_malware_items = R.id.list_malware_items;
        public static final int list_notification = R.id.list_notification;
        public static final int log_level = R.id.log_level;
        public static final int log_message = R.id.log_message;
        public static final int log_source = R.id.log_source;
        public static final int log_time = R.id.log_time;
        public static final int logList = R.id.logList;
        public static final int mobNettv = R.id.mobNettv;
        public static final int open_source_dialog = R.id.open_source_dialog;
        public static final int policy_button = R.id.policy_button;
        public static final int policy_password_length = R.id.policy_password_length;
        public static final int policy_password_letter = R.id.policy_password_letter;
        public static final int policy_password_lowercase = R.id.policy_password_lowercase;
        public static final int policy_password_nonletter = R.id.policy_password_nonletter;
        public static final int policy_password_number = R.id.policy_password_number;
        public static final int policy_password_quality = R.id.policy_password_quality;
        public static final int policy_password_requirements = R.id.policy_password_requirements;
        public static final int policy_password_symbol = R.id.policy_password_symbol;
        public static final int policy_password_uppercase = R.id.policy_password_uppercase;
        public static final int policy_reason = R.id.policy_reason;
        public static final int profile_state = R.id.profile_state;
        public static final int settings_scan_frequency = R.id.settings_scan_frequency;
        public static final int settings_scan_notifications = R.id.settings_scan_notifications;
        public static final int status_about = R.id.status_about;
        public static final int status_device_state = R.id.status_device_state;
        public static final int status_enroll_state = R.id.status_enroll_state;
        public static final int status_host_icon = R.id.status_host_icon;
        public static final int status_host_text = R.id.status_host_text;
        public static final int status_log = R.id.status_log;
        public static final int status_menu_actions = R.id.status_menu_actions;
        public static final int status_menu_enroll = R.id.status_menu_enroll;
        public static final int status_menu_restart = R.id.status_menu_restart;
        public static final int status_permission_box = R.id.status_permission_box;
        public static final int status_permission_icon = R.id.status_permission_icon;
        public static final int status_permission_text = R.id.status_permission_text;
        public static final int status_push_box = R.id.status_push_box;
        public static final int status_push_icon = R.id.status_push_icon;
        public static final int status_push_text = R.id.status_push_text;
        public static final int status_scan_date_label = R.id.status_scan_date_label;
        public static final int status_scan_enabled_label = R.id.status_scan_enabled_label;
        public static final int status_scan_result_label = R.id.status_scan_result_label;
        public static final int status_scan_state_label = R.id.status_scan_state_label;
        public static final int status_title = R.id.status_title;
        public static final int status_tunnel_box = R.id.status_tunnel_box;
        public static final int status_tunnel_icon = R.id.status_tunnel_icon;
        public static final int status_tunnel_text = R.id.status_tunnel_text;
        public static final int tabs = R.id.tabs;
        public static final int text_action_info = R.id.text_action_info;
        public static final int text_action_title = R.id.text_action_title;
        public static final int text_agent_version = R.id.text_agent_version;
        public static final int text_device_id = R.id.text_device_id;
        public static final int text_enrollment_status = R.id.text_enrollment_status;
        public static final int text_host_service = R.id.text_host_service;
        public static final int text_ip_address_text = R.id.text_ip_address_text;
        public static final int text_last_scan_time = R.id.text_last_scan_time;
        public static final int text_log_message = R.id.text_log_message;
        public static final int text_next_scan_time = R.id.text_next_scan_time;
        public static final int text_open_source = R.id.text_open_source;
        public static final int text_open_source_content = R.id.text_open_source_content;
        public static final int text_open_source_title = R.id.text_open_source_title;
        public static final int text_privacy_policy = R.id.text_privacy_policy;
        public static final int text_push_client = R.id.text_push_client;
        public static final int text_status_permission_text = R.id.text_status_permission_text;
        public static final int text_time = R.id.text_time;
        public static final int text_update_message = R.id.text_update_message;
        public static final int toolbar = R.id.toolbar;
        public static final int user_info_text = R.id.user_info_text;
        public static final int view_circular_progress = R.id.view_circular_progress;
        public static final int view_log_tv = R.id.view_log_tv;
        public static final int wifiStatetv = R.id.wifiStatetv;
        // hostui
        public static final int library_catalog = R.id.library_catalog;
        public static final int library_items = R.id.library_items;
        public static final int library_item_icon = R.id.library_item_icon;
        public static final int library_item_title = R.id.library_item_title;
        public static final int library_item_info = R.id.library_item_info;
    }

    /**
     * String resource ids for getString or getText. They are ids, not text, so passing one where a
     * CharSequence is expected needs the resolving call first.
     */
    public static final class StringIds {
        public static final int accounts_help = R.string.accounts_help;
        public static final int accounts_title = R.string.accounts_title;
        public static final int activity_title = R.string.activity_title;
        public static final int alert_title = R.string.alert_title;
        public static final int app_legal = R.string.app_legal;
        public static final int app_name = R.string.app_name;
        public static final int app_removal_uninstall = R.string.app_removal_uninstall;
        public static final int button_cancel = R.string.button_cancel;
        public static final int button_no = R.string.button_no;
        public static final int button_ok = R.string.button_ok;
        public static final int button_yes = R.string.button_yes;
        public static final int cleanup_progress = R.string.cleanup_progress;
        public static final int cleanup_status_confirmation = R.string.cleanup_status_confirmation;
        public static final int cleanup_status_failed = R.string.cleanup_status_failed;
        public static final int cmd_error_updater_poll = R.string.cmd_error_updater_poll;
        public static final int collector_action_process = R.string.collector_action_process;
        public static final int device_admin_warning = R.string.device_admin_warning;
        public static final int device_at_risk = R.string.device_at_risk;
        public static final int device_protected = R.string.device_protected;
        public static final int email_logs = R.string.email_logs;
        public static final int enable_managed_profile = R.string.enable_managed_profile;
        public static final int enroll_busy_message = R.string.enroll_busy_message;
        public static final int enroll_busy_title = R.string.enroll_busy_title;
        public static final int enroll_referrer_not_found = R.string.enroll_referrer_not_found;
        public static final int enroll_status = R.string.enroll_status;
        public static final int enroll_status_success = R.string.enroll_status_success;
        public static final int enrolling = R.string.enrolling;
        public static final int event_logs = R.string.event_logs;
        public static final int installer_title = R.string.installer_title;
        public static final int library_install_ready = R.string.library_install_ready;
        /**
         * The numbered priority labels are separate ids. Code should name each one rather than
         * reach the others by adding an offset to the first.
         */
        public static final int library_priority_1 = R.string.library_priority_1;
        public static final int library_priority_2 = R.string.library_priority_2;
        public static final int library_priority_3 = R.string.library_priority_3;
        public static final int malware_found = R.string.malware_found;
        public static final int managed_profile_state = R.string.managed_profile_state;
        public static final int mdm_deactivate_confirmation = R.string.mdm_deactivate_confirmation;
        public static final int missing_permissions_warning = R.string.missing_permissions_warning;
        public static final int msg_last_scan_time = R.string.msg_last_scan_time;
        public static final int msg_next_scan_time = R.string.msg_next_scan_time;
        public static final int no_malware_detected = R.string.no_malware_detected;
        public static final int not_available = R.string.not_available;
        public static final int not_enrolled = R.string.not_enrolled;
        public static final int not_enrolled_full_text = R.string.not_enrolled_full_text;
        public static final int open_source_licenses = R.string.open_source_licenses;
        public static final int open_source_licenses_content = R.string.open_source_licenses_content;
        /**
         * The quality labels _0 to _5 are six separate ids. As with the priority labels, there is
         * no guarantee that their values are consecutive.
         */
        public static final int policy_password_quality_0 = R.string.policy_password_quality_0;
        public static final int policy_password_quality_1 = R.string.policy_password_quality_1;
        public static final int policy_password_quality_2 = R.string.policy_password_quality_2;
        public static final int policy_password_quality_3 = R.string.policy_password_quality_3;
        public static final int policy_password_quality_4 = R.string.policy_password_quality_4;
        public static final int policy_password_quality_5 = R.string.policy_password_quality_5;
        public static final int policy_reason_administrator = R.string.policy_reason_administrator;
        public static final int policy_reason_encryption = R.string.policy_reason_encryption;
        public static final int policy_reason_password = R.string.policy_reason_password;
        public static final int policy_title_administrator = R.string.policy_title_administrator;
        public static final int policy_title_encryption = R.string.policy_title_encryption;
        public static final int policy_title_password = R.string.policy_title_password;
        public static final int policy_warning = R.string.policy_warning;
        public static final int scan_finished = R.string.scan_finished;
        public static final int scan_not_enabled = R.string.scan_not_enabled;
        public static final int scan_status_date_text = R.string.scan_status_date_text;
        public static final int scan_status_enabled_text = R.string.scan_status_enabled_text;
        public static final int scan_status_result_text = R.string.scan_status_result_text;
        public static final int scan_status_state_text = R.string.scan_status_state_text;
        public static final int scanning = R.string.scanning;
        public static final int status_about = R.string.status_about;
        public static final int status_device_state = R.string.status_device_state;
        public static final int status_host_active = R.string.status_host_active;
        public static final int status_host_inactive = R.string.status_host_inactive;
        public static final int status_log = R.string.status_log;
        public static final int status_log_debug = R.string.status_log_debug;
        public static final int status_log_error = R.string.status_log_error;
        public static final int status_log_notice = R.string.status_log_notice;
        public static final int status_log_warning = R.string.status_log_warning;
        public static final int status_push_active = R.string.status_push_active;
        public static final int status_push_inactive = R.string.status_push_inactive;
        public static final int status_state_deviceadmin_disabled = R.string.status_state_deviceadmin_disabled;
        public static final int status_state_deviceadmin_enabled = R.string.status_state_deviceadmin_enabled;
        public static final int status_state_mobile_connected = R.string.status_state_mobile_connected;
        public static final int status_state_mobile_connecting = R.string.status_state_mobile_connecting;
        public static final int status_state_mobile_disconnected = R.string.status_state_mobile_disconnected;
        public static final int status_state_mobile_suspended = R.string.status_state_mobile_suspended;
        public static final int status_state_wifi_disabled = R.string.status_state_wifi_disabled;
        public static final int status_state_wifi_disabling = R.string.status_state_wifi_disabling;
        public static final int status_state_wifi_enabled = R.string.status_state_wifi_enabled;
        public static final int status_state_wifi_enabling = R.string.status_state_wifi_enabling;
        public static final int status_tunnel_active = R.string.status_tunnel_active;
        public static final int status_tunnel_inactive = R.string.status_tunnel_inactive;
        public static final int tab_title_home = R.string.tab_title_home;
        public static final int tab_title_settings = R.string.tab_title_settings;
        public static final int text_about = R.string.text_about;
        public static final int txt_status = R.string.txt_status;
        public static final int updater_action_poll = R.string.updater_action_poll;
        // hostui
        public static final int library_title = R.string.library_title;
        public static final int library_item_info = R.string.library_item_info;
        public static final int detail_text = R.string.detail_text;
        public static final int detail_download = R.string.detail_download;
        public static final int detail_open = R.string.detail_open;
        public static final int detail_remove = R.string.detail_remove;
        // malware
        public static final int scan_already_running = R.string.scan_already_running;
        public static final int scan_sdk_not_ready = R.string.scan_sdk_not_ready;
    }

    /**
     * Drawable ids for setImageResource or a notification's small icon.
     */
    public static final class DrawableIds {
        public static final int ic_notify_danger = R.drawable.ic_notify_danger;
        public static final int ic_notify_secure = R.drawable.ic_notify_secure;
        public static final int ic_notify_warning = R.drawable.ic_notify_warning;
        public static final int ic_sp_tick_green = R.drawable.ic_sp_tick_green;
        public static final int icon = R.drawable.icon;
        public static final int icon_ok = R.drawable.icon_ok;
        public static final int icon_warning = R.drawable.icon_warning;
        public static final int tab_about = R.drawable.tab_about;
        public static final int tab_log = R.drawable.tab_log;
    }

    /**
     * Color resource ids. They must be resolved to an ARGB int with Resources.getColor or
     * ContextCompat.getColor before use; passed directly as a color, the id itself would be drawn
     * as one.
     */
    public static final class ColorIds {
        public static final int blue1 = R.color.blue1;
        public static final int green3 = R.color.green3;
        public static final int green8 = R.color.green8;
        public static final int grey11 = R.color.grey11;
        public static final int grey3 = R.color.grey3;
        public static final int grey9 = R.color.grey9;
    }

    public static final class ColorRes {
        public static final int blue1 = R.color.blue1;
    }

    /**
     * A dimension id; getDimension or getDimensionPixelSize turns it into a size.
     */
    public static final class DimenRes {
        public static final int cpv_default_thickness = R.dimen.cpv_default_thickness;
    }

    /**
     * A boolean id; it is read with Resources.getBoolean.
     */
    public static final class BoolRes {
        public static final int cpv_default_anim_auto_start = R.bool.cpv_default_anim_auto_start;
    }

    /**
     * Integer ids; they are read with Resources.getInteger.
     */
    public static final class IntegerRes {
        public static final int cpv_default_anim_duration = R.integer.cpv_default_anim_duration;
        public static final int cpv_default_anim_steps = R.integer.cpv_default_anim_steps;
    }

    /**
     * Menu resource ids for MenuInflater.inflate.
     */
    public static final class MenuIds {
        public static final int menu_dashboard = R.menu.menu_dashboard;
        public static final int status = R.menu.status;
    }

    public static final class StyleIds {
        /**
         * A style id, passed wherever a theme resource id is accepted, such as a dialog
         * constructor.
         */
        public static final int nortonSecurityDialogTheme = R.style.nortonSecurityDialogTheme;
    }

    /**
     * Attribute arrays and indexes for obtainStyledAttributes. Each int[] lists one view's
     * attribute ids. Each Name_attr int is the position of attr within that view's array, not a
     * resource id. For example, ta.getInt(CircularProgressView_cpv_animDuration, fallback) reads
     * from a TypedArray obtained with CircularProgressView.
     */
    public static final class Styleable {
        /**
         * The field refers to the same array object as R.styleable, so writing into it changes the
         * array for every user.
         */
        public static final int[] CircularProgressView = R.styleable.CircularProgressView;
        public static final int CircularProgressView_cpv_animAutoStart = R.styleable.CircularProgressView_cpv_animAutoStart;
        public static final int CircularProgressView_cpv_animDuration = R.styleable.CircularProgressView_cpv_animDuration;
        public static final int CircularProgressView_cpv_animSteps = R.styleable.CircularProgressView_cpv_animSteps;
        public static final int CircularProgressView_cpv_thickness = R.styleable.CircularProgressView_cpv_thickness;
        /**
         * These indexes are valid only on a TypedArray obtained with this array. Used against the
         * CircularProgressView array, they would read a different attribute.
         */
        public static final int[] ProgressRoundedImageView = R.styleable.ProgressRoundedImageView;
        public static final int ProgressRoundedImageView_imgPadding = R.styleable.ProgressRoundedImageView_imgPadding;
        public static final int ProgressRoundedImageView_imgSrc = R.styleable.ProgressRoundedImageView_imgSrc;
        public static final int ProgressRoundedImageView_progressColor = R.styleable.ProgressRoundedImageView_progressColor;
        public static final int ProgressRoundedImageView_progressInsetOffset = R.styleable.ProgressRoundedImageView_progressInsetOffset;
        public static final int ProgressRoundedImageView_progressStrokeWidth = R.styleable.ProgressRoundedImageView_progressStrokeWidth;
    }

    /**
     * Two more R.string ids, kept in their own class; they work in the same getString calls as the
     * StringIds entries.
     */
    public static final class string {
        public static final int app_removal_automatic_message = R.string.app_removal_automatic_message;
        public static final int app_removal_notification_message = R.string.app_removal_notification_message;
    }
}
