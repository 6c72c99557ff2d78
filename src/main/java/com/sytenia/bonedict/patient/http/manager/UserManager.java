/*
 * Handles the user account: reading the profile saved on the device, and fetching, updating,
 * feedback and password change over UserService. A lazily built single instance holds the service
 * proxy from RestManager and the user list from the last fetchUserInfo reply, which
 * getUserInfoList hands out. Each remote call sends code 1 to success with the whole result. For
 * other codes, fetchUserInfo, updateUserInfo and commitFeedback pass null to failure and show the
 * server message as a toast, while changePassword passes a ServiceError that carries the server's
 * code and message.
 */
package com.sytenia.bonedict.patient.http.manager;

import android.widget.Toast;

import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.entity.User;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.result.UserResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.http.service.UserService;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserManager {

    private UserService userService;

    private static UserManager s_instance;

    /**
     * Set only by fetchUserInfo and null until its first reply; getUserInfoList returns this same
     * list object, not a copy.
     */
    private ArrayList<User> userInfoList;

    private UserManager() {
        userService = RestManager.getInstance().create(UserService.class);
    }

    public static UserManager getInstance() {
        if (s_instance == null) {
            s_instance = new UserManager();
        }
        return s_instance;
    }

    public ArrayList<User> getUserInfoList() {
        return userInfoList;
    }

    private UserService getUserService() {
        return userService;
    }

    /**
     * Reads a Java-serialized User from the app's private file userInfo.dat. It returns null when
     * the file is missing, when deserialization fails or when the stored object is not a User;
     * exceptions are printed and never thrown.
     */
    public User loadLocalUserInfo() {
        try {
            FileInputStream fis = App.appContext.openFileInput("userInfo.dat");
            ObjectInputStream is = new ObjectInputStream(fis);
            Object obj = is.readObject();
            is.close();
            fis.close();
            if (null != obj && obj instanceof User) {
                return (User) obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public void fetchUserInfo(String uid, final HttpCallBack callback) {
        getUserService().fetchUserInfo("",uid, new Callback<UserResult>() {

            @Override
            public void success(UserResult t, Response response) {
                
                // Stored before the code is checked, so a reply with any code replaces the list
                // with whatever its result_data holds.
                userInfoList = t.result_data;

                if (t.code == 1) {
                    callback.success(t);
                } else {
                    // failure gets null, so handlers must accept it; the user sees the message
                    // only through the toast that follows.
                    callback.failure(null);
                    showToast(t.message);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if ( callback != null ) {
                    callback.failure(new ServiceError(error));
                }
            }
        });
    }
    
    /**
     * Uses the application context, so no activity reference is needed to show the message.
     */
    private void showToast(String msg) {
        Toast.makeText(App.appContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * All profile fields are sent as strings, unchanged.
     */
    public void updateUserInfo(String avatars, String name, String age, String sex,String height,String weight, final HttpCallBack callback) {
        getUserService().updateUserInfo(avatars, name, age, sex,height,weight, new Callback<ServiceResult>() {
            @Override
            public void success(ServiceResult t, Response response) {

                if (t.code == 1) {
                    callback.success(t);
                } else {
                    callback.failure(null);
                    showToast(t.message);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if ( callback != null ) {                    
                    callback.failure(new ServiceError(error));
                }
            }
        });
    }

    /**
     * Submits the feedback content together with status and lstPic.
     */
    public void commitFeedback(String content, String status, String lstPic, final HttpCallBack callback) {
        getUserService().commitFeedback(content,status, lstPic, new Callback<ServiceResult>() {
            @Override
            public void success(ServiceResult t, Response response) {

                if (t.code == 1) {
                    callback.success(t);
                } else {
                    callback.failure(null);
                    showToast(t.message);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(new ServiceError(error));
            }
        });
    }

    /**
     * Sends the old and new password through modiftyPass. A non-1 code passes the server's code and
     * message to failure.
     */
    public void changePassword(String oldPswd, String newPswd, final HttpCallBack callback) {
        getUserService().modiftyPass(oldPswd, newPswd, new Callback<ServiceResult>() {
            @Override
            public void success(ServiceResult t, Response response) {

                if (t.code == 1) {
                    callback.success(t);
                } else {
                    // Unlike the other methods here, this keeps the server's own code in the
                    // error, so callers can branch on it.
                    callback.failure(new ServiceError(t.code, t.message));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(new ServiceError(error));
            }
        });
    }
}
