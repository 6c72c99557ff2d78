// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.callback.AVIMConversationCallback: the callback
// of sending a message, called on the main thread. Not the real SDK.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMException;

public abstract class AVIMConversationCallback {

    /** e is null when the message reached the server. */
    public abstract void done(AVIMException e);
}
