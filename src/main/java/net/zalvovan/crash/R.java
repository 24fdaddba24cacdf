package net.zalvovan.crash;

/** Helping class to find resources from other android libraries
*/
public final class R
{
	public static final class string {
		public static final int crash_popup_checkbox = 0x7f0d0055;
		public static final int crash_popup_complete_message = 0x7f0d0056;
		public static final int crash_popup_do_not_send = 0x7f0d0057;
		public static final int crash_popup_message = 0x7f0d0058;
		public static final int crash_popup_network_error = 0x7f0d0059;
		public static final int crash_popup_privacy = 0x7f0d005a;
		public static final int crash_popup_send = 0x7f0d005b;
		public static final int crash_popup_title = 0x7f0d005c;

		private string() {}
	}

	public static final class layout {
		public static final int nm_crash_agreement_dialog = 0x7f0a0030;
		public static final int nm_crash_network_error = 0x7f0a0031;
		public static final int nm_crash_webview_dimmed = 0x7f0a0032;

		private layout() {}
	}

	public static final class id {
		public static final int nm_crash_alert_checkbox = 0x7f0700e5;
		public static final int nm_crash_alert_content = 0x7f0700e6;
		public static final int nm_crash_alert_privacy = 0x7f0700e7;
		public static final int nm_crash_alert_title = 0x7f0700e8;
		public static final int nm_crash_webview_close = 0x7f0700e9;
		public static final int nm_crash_webview_dimmed_stroke_view = 0x7f0700ea;
		public static final int nm_crash_webview_error_layout = 0x7f0700eb;
		public static final int nm_crash_webview_frame = 0x7f0700ec;
		public static final int nm_crash_webview_title = 0x7f0700ed;
		public static final int nm_crash_webview_title_stroke_view = 0x7f0700ee;
		public static final int nm_crash_webview_titlebar = 0x7f0700ef;
		public static final int nm_crash_webview_webview = 0x7f0700f0;

		private id() {}
	}

	public static final class drawable {
		public static final int nm_crash_network_error_character = 0x7f0600eb;
		public static final int nm_crash_webview_close_button = 0x7f0600ec;
		public static final int nm_crash_webview_round_rect = 0x7f0600ed;

		private drawable() {}
	}

	private R() {}
}
