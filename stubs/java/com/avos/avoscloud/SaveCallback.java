// Stand-in for LeanCloud's com.avos.avoscloud.SaveCallback: the callback of saveInBackground,
// called on the main thread. Not the real SDK.
package com.avos.avoscloud;

public abstract class SaveCallback {

    /** e is null when the save succeeded. */
    public abstract void done(AVException e);
}
