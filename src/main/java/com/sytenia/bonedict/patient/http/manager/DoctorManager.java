/*
 * Wraps the DoctorService calls for doctor details, the doctor list and check-ins, turning
 * Retrofit callbacks into HttpCallBack outcomes. A network error always reaches callback.failure
 * wrapped in a ServiceError. A server code other than 1 becomes a failure with code 0 for the
 * doctor list; for details and check-in it is shown as a LoadingDialog message and the callback is
 * not called.
 */
package com.sytenia.bonedict.patient.http.manager;

import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.result.DoctorDetailsResult;
import com.sytenia.bonedict.patient.http.result.DoctorListResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.DoctorService;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.LoadingDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DoctorManager {

    private static DoctorManager doctorManager;
    /**
     * Static, but assigned by the private constructor, so it is set once getInstance has run; the
     * instance methods can rely on that.
     */
    private static DoctorService doctorService;

    public static DoctorManager getInstance() {

        // Created on first use and reused afterwards.
        if (doctorManager == null) {
            doctorManager = new DoctorManager();
        }
        return doctorManager;
    }

    private DoctorManager() {
        doctorService = RestManager.getInstance().create(DoctorService.class);
    }

    public void searchDoctor(String doctorId, final HttpCallBack callback) {
        doctorService.searchDoctor(doctorId, new Callback<DoctorDetailsResult>() {
            @Override
            public void success(DoctorDetailsResult doctorDetailsResult, Response response) {
                // The callback is called without a null check, so callers must pass one. Code 1
                // delivers the result; any other code shows the server message through
                // LoadingDialog with 2.0f and leaves the callback uncalled.
                if (doctorDetailsResult.code == 1) {
                    callback.success(doctorDetailsResult);
                } else {
                    LoadingDialog.showInViewWithoutIndicator(App.appContext,doctorDetailsResult.message,2.0f);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(new ServiceError(error));
            }
        });
    }

    /**
     * 获取医生列表
     *
     * @param callBack
     */
    public void requestDoctorList(final HttpCallBack callBack) {
        doctorService.requestDoctorList(new Callback<DoctorListResult>() {
            @Override
            public void success(DoctorListResult doctorListResult, Response response) {

                // Unlike searchDoctor, a code other than 1 reaches the callback as a ServiceError
                // with code 0 and the server message.
                if (doctorListResult.code == 1) {
                    callBack.success(doctorListResult);
                } else
                    callBack.failure(new ServiceError(0, doctorListResult.message));
            }

            @Override
            public void failure(RetrofitError error) {
                callBack.failure(new ServiceError(error));
            }
        });
    }

    public void requestCheckIn(String docId, String status, String remark, final HttpCallBack callBack) {

        // Passes docId, status and remark through unchanged; the response is a plain
        // ServiceResult.
        doctorService.requestCheckIn(docId, status, remark, new Callback<ServiceResult>() {
            @Override
            public void success(ServiceResult result, Response response) {

                // Same split as searchDoctor: code 1 succeeds, and any other code only shows the
                // message in a dialog.
                if (result.code == 1) {
                    callBack.success(result);
                } else {
                    LoadingDialog.showInViewWithoutIndicator(App.appContext, result.message, 2.0f);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callBack.failure(new ServiceError(error));
            }
        });
    }


}
