package com.alipay.sdk;

public final class R {
	private R() {}
	public static final class string {
		private  string() {}
		public static int alipay_standard_sdk_loading = 0x7f110019;
		public static int alipay_standard_sdk_loading_go_auth = 0x7f11001a;
		public static int alipay_standard_sdk_loading_go_pay = 0x7f11001b;
	}
}
