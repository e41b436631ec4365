package io.lanbevio.sdk;

public final class R {
    public final static class anim {
		public static final int fade_in = 0x7f040014;
		public static final int slide_from_left = 0x7f040022;
		public static final int slide_to_left = 0x7f040023;
		public static final int fade_out = 0x7f040017;
	}
    public final static class array {
		public static final int camera_filter_names = 0x7f0c0001;
		public static final int error_messages = 0x7f0c0003;
		public static final int camera_names = 0x7f0c0002;
	}
    public final static class color {
		public static final int lanbevio_green_shadow = 0x7f0b0076;
        public static final int lanbevio_white        = 0x7f0b0077;
        public static final int lanbevio_green         = 0x7f0b0072;
		public static final int lanbevio_green_shade_3 = 0x7f0b0074;
		public static final int lanbevio_green_shade_2 = 0x7f0b0073;
		public static final int lanbevio_green_shade_4 = 0x7f0b0075;
	}
    public final static class dimen {
		public static final int status_bar_margin = 0x7f070027;
        public static final int broadcast_live_banner_width = 0x7f070071;
        public static final int nav_bar_margin = 0x7f070026;
        public static final int activity_vertical_margin = 0x7f07005f;
        public static final int activity_horizontal_margin = 0x7f070028;
	}
    public final static class drawable {
		public static final int lanbevio_progress = 0x7f0206db;
		public static final int lanbevio_card_bg = 0x7f0206da;
		public static final int live_bg = 0x7f0206e0;
		public static final int live_red_bg = 0x7f0206e4;
		public static final int live_orange_bg = 0x7f0206e3;
		public static final int live_yellow_bg = 0x7f0206e7;
		public static final int card_btn_bg = 0x7f020088;
		public static final int card_pressed_bg = 0x7f020089;
		public static final int transparent_button_bg = 0x7f02079c;
		public static final int red_dot = 0x7f02075f;
		public static final int red_dot_small = 0x7f020760;
		public static final int effects_bg = 0x7f020118;
		public static final int red_dot_stop = 0x7f020761;
		public static final int ic_camreverse_white = 0x7f02069e;
		public static final int ic_camreverse = 0x7f02069d;
		public static final int ic_share_white = 0x7f0206d0;
		public static final int camreverse_bg = 0x7f020083;
		public static final int card_bg = 0x7f020087;
		public static final int ic_wand = 0x7f0206d6;
		public static final int rotate_device = 0x7f02076e;
        public static final int lookup_soft_elegance_1 = 0x7f0206f0;
        public static final int lookup_soft_elegance_2 = 0x7f0206f1;
        public static final int ic_wand_white = 0x7f0206d7;
        public static final int lookup_cool = 0x7f0206ee;
        public static final int lookup_amatorka = 0x7f0206ed;
		public static final int lookup_miss_etikate = 0x7f0206ef;
		public static final int lookup_white = 0x7f0206f2;
	}
    public final static class string {
        public static final int share_broadcast = 0x7f06025c;
		public static final int action_settings = 0x7f0600a9;
        public static final int title_activity_broadcast=0x7f060286;
		public static final int record = 0x7f060226;
		public static final int stop = 0x7f060274;
        public static final int error_no_recorderconfig = 0x7f060153;
        public static final int share_subject = 0x7f060261;
        public static final int error_no_broadcastlistener = 0x7f060152;
        public static final int effects_chooser_title = 0x7f06014c;
        public static final int live = 0x7f0601ad;
        public static final int buffering = 0x7f0600f3;
		public static final int app_name = 0x7f0600ca;
	}
    public final static class menu {
		public static final int broadcast = 0x7f0e0001;
		public static final int media_playback = 0x7f0e000b;
	}
    public final static class id {
		public static final int progress = 0x7f0d01cd;
		public static final int rotateDeviceHint = 0x7f0d01c5;
		public static final int cameraPreview = 0x7f0d01c0;
		public static final int recordButton = 0x7f0d01c3;
		public static final int cameraFlipper = 0x7f0d01c2;
		public static final int textureView = 0x7f0d01cc;
		public static final int filterSpinner = 0x7f0d01c1;
		public static final int container = 0x7f0d00d2;
		public static final int liveLabel = 0x7f0d01c4;
		public static final int action_settings = 0x7f0d0355;
	}
    public final static class layout {
		public static final int activity_broadcast = 0x7f03001e;
		public static final int activity_media_playback = 0x7f030020;
		public static final int fragment_broadcast = 0x7f03006d;
		public static final int fragment_media_player = 0x7f030070;
	}
    public final static class integer {
		public static final int generic_error        = 0x7f0a000a;
		public static final int user_not_available = 0x7f0a0011;
	}
}
