// Stand-in for the face verification SDK (not served by any registry): makes the ZIMFacade that
// runs a verification from an Activity.
package com.alipay.face.api;

import android.app.Activity;

public class ZIMFacadeBuilder {
    public static ZIMFacade create(Activity activity) {
        return new ZIMFacade(activity);
    }
}
