// Stand-in for LeanCloud's com.avos.avoscloud.AVException (the storage SDK's error), as the app's
// SaveCallback receives it. Not the real SDK.
package com.avos.avoscloud;

public class AVException extends Exception {

    public AVException(String message) {
        super(message);
    }
}
