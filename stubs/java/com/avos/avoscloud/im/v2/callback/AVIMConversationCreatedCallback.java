// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback: the
// callback that hands over a created or found conversation, called on the main thread. Not the
// real SDK.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;

public abstract class AVIMConversationCreatedCallback {

    /** conversation is null when e is not. */
    public abstract void done(AVIMConversation conversation, AVIMException e);
}
