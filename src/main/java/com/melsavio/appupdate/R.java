package com.melsavio.appupdate;

public final class R {

	public static final class id {
		public static final int app_update_dlg_app_icon = 2131296304;
		public static final int app_update_dlg_btn_container = 2131296305;
		public static final int app_update_dlg_btn_do_not_update = 2131296306;
		public static final int app_update_dlg_btn_update_now = 2131296307;
		public static final int app_update_dlg_cb = 2131296308;
		public static final int app_update_dlg_sep_line = 2131296309;
		public static final int app_update_dlg_title = 2131296310;
		public static final int app_update_dlg_update_msg = 2131296311;
		public static final int app_update_dlg_version_name_and_data_size = 2131296312;
	}

	public static final class layout {
		public static final int new_update_detected_activity = 2131427387;
	}

	public static final class string {
		public static final int app_update_dlg_cb_text = 2131623980;
		public static final int app_update_dlg_do_not_update = 2131623981;
		public static final int app_update_dlg_tip_file_already_downloaded = 2131623982;
		public static final int app_update_dlg_title = 2131623983;
		public static final int app_update_dlg_update_description = 2131623984;
		public static final int app_update_dlg_update_now = 2131623985;
		public static final int app_update_dlg_version_and_size = 2131623986;
		public static final int app_update_download_notification_desc = 2131623987;
		public static final int app_update_patch_notification_desc = 2131623988;
		public static final int app_update_tip_already_up_to_date = 2131623989;
		public static final int app_update_tip_error_handling_ret_data = 2131623990;
		public static final int app_update_tip_error_no_network = 2131623991;
		public static final int app_update_tip_error_update_already_in_process = 2131623992;
		public static final int app_update_tip_error_version_ignored = 2131623993;
		public static final int app_update_tip_failed_to_load_check_for_update_file = 2131623994;
		public static final int app_update_warn_download_manager_disabled = 2131623995;
	}

	public static final class bool {
		public static final int app_update_dlg_show_app_icon = 2131034117;
	}

   	public static final class drawable {
        public static final int app_update_checkbox_selector = 2131230815;
        public static final int app_update_dlg_close_btn_bg = 2131230816;
        public static final int app_update_dlg_restart_btn_bg = 2131230817;
        
        public static final int crash_checkbox2_disable = 2131230842;
        public static final int crash_checkbox2_forcus = 2131230843;
        public static final int crash_checkbox2_hover = 2131230844;
        public static final int crash_checkbox2_normal = 2131230845;
        public static final int crash_checkbox2_pushed = 2131230846;
        public static final int crash_checkbox_disable = 2131230847;
        public static final int crash_checkbox_focus = 2131230848;
        public static final int crash_checkbox_hover = 2131230849;
        public static final int crash_checkbox_normal = 2131230850;
        public static final int crash_checkbox_pushed = 2131230851;        
        public static final int crash_dlg_btn_1_bg_focused = 2131230853;
        public static final int crash_dlg_btn_1_bg_hovered = 2131230854;
        public static final int crash_dlg_btn_1_bg_pressed = 2131230855;
        public static final int crash_dlg_btn_2_bg_focused = 2131230856;
        public static final int crash_dlg_btn_2_bg_hovered = 2131230857;
        public static final int crash_dlg_btn_2_bg_normal = 2131230858;
        public static final int crash_dlg_btn_2_bg_pressed = 2131230859;
   	}
}
