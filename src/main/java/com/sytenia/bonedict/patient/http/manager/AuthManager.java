/*
 * Keeps the user's login state in app-private files and drives login, logout and the chat session
 * built on them. authWithUsernamePassword calls the login service and, on a code of 1 with token
 * data, serializes the AccessToken to tokenInfo.dat. Every later token read deserializes that file
 * again, so the token lives only in that file. fetchUserInfo stores the first fetched User in
 * userInfo.dat, which broadcasts statusChanged_login, and then calls loginConversation to open the
 * LeanCloud chat client and tag the push installation with the user id. logout overwrites both
 * files with null and closes the chat client.
 */
package com.sytenia.bonedict.patient.http.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.utils.LogUtils;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.entity.AccessToken;
import com.sytenia.bonedict.patient.entity.User;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.result.AccessTokenResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.AuthService;
import com.sytenia.bonedict.patient.http.service.ServiceError;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AuthManager {

    /**
     * Created lazily by getInstance and then reused, so the AuthService proxy is built once.
     */
    private static AuthManager s_instance = null;

    /**
     * Read from App.appContext when the singleton is constructed and used for reading the token
     * file and for toasts; saveObjectToLocal reads App.appContext directly instead.
     */
    private Context appContext = App.appContext;

    private AuthService _authService = null;


    private AuthManager() {
        // Builds the Retrofit proxy through RestManager once; every service call in this class
        // goes through it.
        _authService = RestManager.getInstance().create(AuthService.class);
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static AuthManager getInstance() {
        if (s_instance == null) {
            s_instance = new AuthManager();
        }

        return s_instance;
    }

    /**
     * There is no in-memory cache: each call opens and deserializes tokenInfo.dat, and it returns
     * null when the file is missing, unreadable, holds null or holds another type.
     */
    public AccessToken getAccessToken() {
        return loadToken();
    }


    /**
     * True only while a non-null AccessToken can be read back; after logout the file holds a
     * serialized null, so this turns false.
     */
    public boolean isAuthenticated() {
        return getAccessToken() != null;
    }

    /**
     * Reports exactly one outcome to callback, which may be null. A null body, a body with an
     * error object, a code other than 1, or a code of 1 without result_data all become failures;
     * only code 1 with a token is a success.
     */
    public void authWithUsernamePassword(String username, String password, final HttpCallBack callback) {
        _authService.login(username, password, new Callback<AccessTokenResult>() {
            public void success(AccessTokenResult result, Response response) {
                if (result == null) {
                    if (callback != null) {
                        // Code -1 with a fixed message marks an empty response body.
                        callback.failure(new ServiceError(-1, "服务器返回数据出错"));
                    }
                } else if (result.error != null) {
                    if (callback != null) {
                        callback.failure(result.error);
                    }
                } else {
                    // Example: code 1 with result_data set saves the token and succeeds; code 0
                    // fails with the server's message and code -1.
                    if (result.code == 1) {
                        AccessToken token = result.result_data;
                        if (token == null) {
                            if (callback != null) {
                                callback.failure(new ServiceError(-1, result.message));
                            }
                        } else {
                            // The token is written before callback.success, so the caller can
                            // already rely on isAuthenticated and fetchUserInfo.
                            updateAccessToken(token);
                            if (callback != null) {
                                callback.success(result);
                            }
                        }
                    } else if (callback != null) {
                        callback.failure(new ServiceError(-1, result.message));
                    }
                }
            }

            public void failure(RetrofitError retrofitError) {
                if (callback != null) {
                    // Network and conversion errors arrive here and are wrapped whole in a
                    // ServiceError.
                    callback.failure(new ServiceError(retrofitError));
                }
            }
        });


    }

    /**
     * Short toast on the application context, used when fetching user info fails.
     */
    private void showToast(String tip) {
        Toast.makeText(appContext, tip, Toast.LENGTH_SHORT).show();
    }


    public void updateAccessToken(AccessToken accessToken) {
        // A null token is ignored here, so clearing the token has to go through saveObjectToLocal,
        // as logout does.
        if (accessToken != null) {
            saveObjectToLocal("tokenInfo.dat", accessToken);
        }
    }

    private AccessToken loadToken() {
        try {
            FileInputStream fis = appContext.openFileInput("tokenInfo.dat");
            // A missing file throws FileNotFoundException, which is an IOException, so that case
            // also ends in the null return.
            ObjectInputStream is = new ObjectInputStream(fis);
            Object obj = is.readObject();
            is.close();
            fis.close();
            // instanceof already rejects null, so both a stored null and an object of another type
            // yield null.
            if (obj != null && obj instanceof AccessToken) {
                return (AccessToken) obj;
            }
        } catch (IOException e) {
            Log.e("IOException", "Read token is failed");
        } catch (ClassNotFoundException e) {
            Log.e("ClassNotFoundException", "Read token is failed");
        }
        return null;
    }

    public void logout() {
        // Writing null instead of deleting keeps the file but makes loadToken return null, which
        // signs the user out.
        saveObjectToLocal("tokenInfo.dat", null);
        // Clearing userInfo.dat also sends the statusChanged_login broadcast from
        // saveObjectToLocal.
        saveObjectToLocal("userInfo.dat", null);
        // 注销LeanCloud 聊天
        ChatManager.getInstance().closeWithCallback(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {
                // The result is only logged; logout returns without waiting for the chat client to
                // close.
                if (e != null) {
                    Log.e("AuthManager", "退出会话失败......");
                } else {
                    Log.e("AuthManager", "退出会话成功");
                }
            }
        });
    }

    public void fetchUserInfo() {
        final UserManager userManager = UserManager.getInstance();
        // Needs a stored token, because the user id passed to the fetch is read from
        // getAccessToken().
        userManager.fetchUserInfo(getAccessToken().getUserId(), new HttpCallBack() {

            @Override
            public void success(ServiceResult result) {
                // Only the first user in the list is stored; a null or empty list stores nothing
                // and skips the chat login.
                if (userManager.getUserInfoList() != null && userManager.getUserInfoList().size() > 0) {
                    User user = userManager.getUserInfoList().get(0);
                    saveObjectToLocal("userInfo.dat", user);
                    // Chat login starts only after the user has been written to userInfo.dat.
                    loginConversation();
                }
            }

            @Override
            public void failure(ServiceError error) {
                // A null error produces no toast.
                if (error != null) showToast(error.getMessage());
            }
        });
    }

    /**
     * 保存
     *
     * @param fileName
     * @param object
     */
    public void saveObjectToLocal(String fileName, Object object) {
        // MODE_PRIVATE replaces any existing file, and writeObject accepts null, which is how
        // logout clears entries. A non-Serializable object makes writeObject throw an IOException,
        // which is only printed here.
        try {
            FileOutputStream fos = App.appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            oos.close();
            fos.close();
            // Only user-info writes broadcast statusChanged_login, both on save and on logout; a
            // failed write skips the broadcast because the exception leaves the try block first.
            if ("userInfo.dat".equals(fileName))
                App.appContext.sendBroadcast(new Intent("statusChanged_login"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 登录LeanCloud 聊天 */
    public void loginConversation() {
        // Does nothing without a stored token, without a local user or when its id is empty.
        if (isAuthenticated()) {
            final User user = UserManager.getInstance().loadLocalUserInfo();
            final String id = user == null ? null : user.Id;
            if (TextUtils.isEmpty(id)) return;
            ChatManager chatManager = ChatManager.getInstance();
            chatManager.setupManagerWithUserId(id);
            chatManager.openClient(new AVIMClientCallback() {
                @Override
                public void done(AVIMClient avimClient, AVIMException e) {
                    // A failed open is only logged; the installation update below still runs.
                    if (e != null) {
                        LogUtils.e(id + ":   " + "加入聊天失败");
                    }
                    // Tags the current push installation with the chat user id under gdId,
                    // whatever the outcome of openClient.
                    AVInstallation.getCurrentInstallation().put("gdId", id);
                    // Saved asynchronously; on success the log repeats the installation id and the
                    // stored gdId, and on failure it only logs.
                    AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                String installationId = AVInstallation.getCurrentInstallation().getInstallationId();
                                LogUtils.e(id + ":   " + "加入聊天成功" + "......." +
                                                "InstallationId:  " + installationId + "   " +
                                                "gdId:   " + AVInstallation.getCurrentInstallation().get("gdId")
                                );
                            } else {
                                Log.e("AuthManager", "save AVInstallation failed!");
                            }
                        }
                    });
                }
            });
        }
    }
}
