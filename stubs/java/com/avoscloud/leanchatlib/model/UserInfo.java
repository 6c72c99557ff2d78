// Stand-in for leanchatlib's com.avoscloud.leanchatlib.model.UserInfo: the name, avatar and position
// the app's ChatManagerAdapter gives for a chat user id. Not the real library.
package com.avoscloud.leanchatlib.model;

public class UserInfo {

    private String username;
    private String avatarUrl;
    private String position;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setPositon(String position) {
        this.position = position;
    }
}
