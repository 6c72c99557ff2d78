// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.callback.AVIMClientCallback: the callback of
// opening and closing a chat client, called on the main thread. Not the real SDK.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;

public abstract class AVIMClientCallback {

    /** e is null on success. */
    public abstract void done(AVIMClient client, AVIMException e);
}
