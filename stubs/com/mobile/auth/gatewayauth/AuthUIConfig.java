// Stand-in for the carrier number-authentication SDK (not served by any registry): the login page
// configuration, built with AuthUIConfig.Builder (only the setters the app calls; each returns
// the builder).
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {
    final String privacyOneName;
    final String privacyOneUrl;
    final String privacyTwoName;
    final String privacyTwoUrl;
    final boolean privacyState;
    final boolean privacyAlertIsNeedShow;
    final int privacyOffsetYB;
    final int privacyTextSizeDp;

    AuthUIConfig(Builder b) {
        privacyOneName = b.privacyOneName;
        privacyOneUrl = b.privacyOneUrl;
        privacyTwoName = b.privacyTwoName;
        privacyTwoUrl = b.privacyTwoUrl;
        privacyState = b.privacyState;
        privacyAlertIsNeedShow = b.privacyAlertIsNeedShow;
        privacyOffsetYB = b.privacyOffsetYB;
        privacyTextSizeDp = b.privacyTextSizeDp;
    }

    public static class Builder {
        private String privacyOneName;
        private String privacyOneUrl;
        private String privacyTwoName;
        private String privacyTwoUrl;
        private boolean privacyState;
        private boolean privacyAlertIsNeedShow;
        private int privacyOffsetYB = -1;
        private int privacyTextSizeDp = -1;

        public Builder() {
        }

        public Builder setAppPrivacyOne(String name, String url) {
            privacyOneName = name;
            privacyOneUrl = url;
            return this;
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            privacyTwoName = name;
            privacyTwoUrl = url;
            return this;
        }

        public Builder setPrivacyState(boolean checked) {
            privacyState = checked;
            return this;
        }

        public Builder setPrivacyAlertIsNeedShow(boolean show) {
            privacyAlertIsNeedShow = show;
            return this;
        }

        public Builder setPrivacyOffsetY_B(int offsetY) {
            privacyOffsetYB = offsetY;
            return this;
        }

        public Builder setPrivacyTextSizeDp(int size) {
            privacyTextSizeDp = size;
            return this;
        }

        public AuthUIConfig create() {
            return new AuthUIConfig(this);
        }
    }
}
