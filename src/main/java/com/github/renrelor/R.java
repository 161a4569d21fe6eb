package com.github.renrelor;

public final class R {
	private R() {}
	public static final class color {
		private  color() {}
		public static int colorAccent = 0x7f060034;
		public static int colorPrimary = 0x7f060036;
		public static int colorPrimaryDark = 0x7f060037;
	}
	public static final class dimen {
		private  dimen() {}
		public static int activity_horizontal_margin = 0x7f070057;
		public static int activity_vertical_margin = 0x7f070058;
	}
	public static final class drawable {
		private  drawable() {}
		public static int ic_pause = 0x7f0800fc;
		public static int ic_play_arrow = 0x7f0800fd;
		public static int ic_skip_next_off = 0x7f080100;
		public static int ic_skip_next_on = 0x7f080101;
		public static int ic_skip_prev_off = 0x7f080102;
		public static int ic_skip_prev_on = 0x7f080103;
	}
	public static final class id {
		private  id() {}
		public static int button = 0x7f090089;
		public static int progress = 0x7f090228;
	}
	public static final class layout {
		private  layout() {}
		public static int activity_main = 0x7f0c001d;
	}
	public static final class mipmap {
		private  mipmap() {}
		public static int ic_launcher = 0x7f0e0023;
	}
	public static final class string {
		private  string() {}
		public static int app_name = 0x7f11001c;
	}
	public static final class style {
		private  style() {}
		public static int AppTheme = 0x7f12000b;
	}
	}
