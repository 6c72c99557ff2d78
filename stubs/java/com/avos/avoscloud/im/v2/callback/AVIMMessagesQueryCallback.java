// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback: the callback
// of a conversation's history query, called on the main thread. Not the real SDK.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import java.util.List;

public abstract class AVIMMessagesQueryCallback {

    /** messages oldest first; null when e is not. */
    public abstract void done(List<AVIMTypedMessage> messages, AVIMException e);
}
