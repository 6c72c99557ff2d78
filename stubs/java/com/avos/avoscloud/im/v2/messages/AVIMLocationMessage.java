// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.messages.AVIMLocationMessage: a location message.
// The app only names the type (ChatRoomActivity's listener); it carries nothing here. Not the real
// SDK.
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMTypedMessage;

public class AVIMLocationMessage extends AVIMTypedMessage {
}
