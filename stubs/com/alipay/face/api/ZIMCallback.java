// Stand-in for the face verification SDK (not served by any registry): the callback through which
// ZIMFacade.verify answers. The boolean return is the callback's own value; the stand-in ignores it.
package com.alipay.face.api;

public interface ZIMCallback {
    boolean response(ZIMResponse response);
}
