// Stand-in for the face verification SDK (not served by any registry): the answer of a verify call,
// read by the plug-in as the fields code, reason, retMessageSub and extInfo.
package com.alipay.face.api;

import java.util.Map;

public class ZIMResponse {
    public int code;
    public String reason;
    public String retMessageSub;
    public Map<String, Object> extInfo;
}
