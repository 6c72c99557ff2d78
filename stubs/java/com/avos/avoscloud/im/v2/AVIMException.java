// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.AVIMException: the error the chat callbacks
// receive (client not open, connection lost). Not the real SDK.
package com.avos.avoscloud.im.v2;

public class AVIMException extends Exception {

    public AVIMException(String message) {
        super(message);
    }
}
