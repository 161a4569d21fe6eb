// Stand-in for the IM SDK's network config (what SDKOptions.getNetworkConfig() gives).
package com.netease.nimlib.sdk;

public class NetworkConfig {

    private String countryCode;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
