// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.AVIMClientEventHandler: told on the main thread
// when an open client's connection to the server is lost and when it comes back. Set per client
// (AVIMClient.setClientEventHandler). Not the real SDK.
package com.avos.avoscloud.im.v2;

public abstract class AVIMClientEventHandler {

    public abstract void onConnectionPaused(AVIMClient client);

    public abstract void onConnectionResume(AVIMClient client);
}
