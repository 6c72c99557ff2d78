/*
 * Wraps each call of the RecoveryService REST interface in a Retrofit callback that turns the
 * server reply into an HttpCallBack outcome, covering recovery plans, operation records, template
 * and doctor-team binding, calendar data, device firmware and sports data. The single instance is
 * built lazily by getInstance, and its constructor creates the shared static service from
 * RestManager, so every method must be reached through getInstance. Only a reply with code 1
 * reaches success, which gets the whole typed result. Other codes end differently per method: most
 * build a ServiceError with code 0 and the server message, some show the message as a toast, and
 * bindingDoctorTeam passes null. Transport errors always become a ServiceError wrapping the
 * RetrofitError.
 */
package com.sytenia.bonedict.patient.http.manager;

import android.util.Log;

import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.result.CalendarDataResult;
import com.sytenia.bonedict.patient.http.result.DefaultPlanResult;
import com.sytenia.bonedict.patient.http.result.DeviceVersionResult;
import com.sytenia.bonedict.patient.http.result.DoctorTeamResult;
import com.sytenia.bonedict.patient.http.result.OptDetailResult;
import com.sytenia.bonedict.patient.http.result.PlanListResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.result.SportsAmountResult;
import com.sytenia.bonedict.patient.http.service.RecoveryService;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RecoveryManager {

	/**
	 * Set on the first getInstance call and reused after that.
	 */
	private static RecoveryManager recoveryManager;
	/**
	 * Static Retrofit proxy shared by every request; it is assigned only in the constructor, so it
	 * stays null until getInstance has run once.
	 */
	private static RecoveryService recoveryService;



	/**
	 * Private, so instances come only from getInstance; building the service here ties every
	 * request to RestManager's adapter and endpoint.
	 */
	private RecoveryManager(){
		recoveryService = RestManager.getInstance().create(RecoveryService.class);
	}

	/**
	 * Returns the one instance, creating it and the service on the first call.
	 */
	public static RecoveryManager getInstance(){
		if(recoveryManager == null){
			recoveryManager = new RecoveryManager();
		}
		return recoveryManager;
	}

	/**
	 * On code 1, success gets the DefaultPlanResult with its single PlanEntity; any other code
	 * becomes ServiceError(0, message).
	 */
	public void requestDefaultPlan(final HttpCallBack callBack){

		recoveryService.requestDefaultPlan(new Callback<DefaultPlanResult>() {

			@Override
			public void success(DefaultPlanResult t, Response response) {
				if(t.code == 1){

					callBack.success(t);

				}else{
					callBack.failure(new ServiceError(0,t.message));
				}

			}

			@Override
			public void failure(RetrofitError error) {
				callBack.failure(new ServiceError(error));
			}
		});
	}
	
	/**
	 * Uses the same DefaultPlanResult reply type and the same code handling as requestDefaultPlan,
	 * but through the service's task-list call.
	 */
	public void requestTaskList(final HttpCallBack callback){
		recoveryService.requestTaskList(new Callback<DefaultPlanResult>() {

			@Override
			public void success(DefaultPlanResult t, Response response) {
				if(t.code == 1){

					callback.success(t);

				}else{
					callback.failure(new ServiceError(0,t.message));
				}				
			}

			@Override
			public void failure(RetrofitError error) {
				callback.failure(new ServiceError(error));
			}
		});
	}

	/**
	 * Every argument is passed to the service unchanged. On code 1, success gets the bare
	 * ServiceResult; on any other code the server message is only shown as a toast through
	 * StringUtils, and no callback method runs for that reply.
	 */
	public void requestOptRecord(String gid,String time,int quantity,int score,int type,String leg,String teamGid,final HttpCallBack callBack){
		recoveryService.requestOptRecord(gid,time,quantity,score,type,leg,teamGid,new Callback<ServiceResult>() {

			@Override
			public void success(ServiceResult t, Response response) {

				if(t.code == 1){
					callBack.success(t);
				}else{
					StringUtils.showToast(t.message);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				callBack.failure(new ServiceError(error));
			}
		});
	}

	/**
	 * Loads the details for gid as an OptDetailResult; as in requestOptRecord, a code other than 1
	 * only shows a toast.
	 */
	public void requestOptDetail(String gid,final HttpCallBack callBack){
		recoveryService.requestOptDetail(gid,new Callback<OptDetailResult>() {

			@Override
			public void success(OptDetailResult t, Response response) {

				if(t.code == 1){ 
					callBack.success(t);
				}else{
					StringUtils.showToast(t.message);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				callBack.failure(new ServiceError(error));
			}
		});
	}

	/**
	 * Takes no arguments, and success gets a bare ServiceResult, so the caller reads the answer
	 * from its code and message; other codes only show a toast.
	 */
	public void requestIsBinding(final HttpCallBack callBack){
		recoveryService.requestIsBinding(new Callback<ServiceResult>() {

			@Override
			public void success(ServiceResult t, Response response) {
				if(t.code == 1){
					callBack.success(t);
				}else{
					StringUtils.showToast(t.message);
				}

			}

			@Override
			public void failure(RetrofitError error) {
				callBack.failure(new ServiceError(error));
			}
		});
	}
	
	/**
	 * Binds the template given by templateGid; a code other than 1 becomes ServiceError(0,
	 * message).
	 */
	public void requestTemplateBinding(String templateGid,final HttpCallBack callBack){
		recoveryService.requestTemplateBinding(templateGid,new Callback<ServiceResult>() {

			@Override
			public void success(ServiceResult t, Response response) {
				if(t.code == 1){
					callBack.success(t);
				}else{
					callBack.failure(new ServiceError(0,t.message));
				}
			}

			@Override
			public void failure(RetrofitError error) {
				callBack.failure(new ServiceError(error));
			}
		});
	}

	/**
	 * On code 1, success gets a PlanListResult whose result_data lists every PlanEntity the server
	 * returned.
	 */
	public void requestPlanList(final HttpCallBack callBack){
		recoveryService.requestPlanList(new Callback<PlanListResult>() {

			@Override
			public void success(PlanListResult t, Response response) {
				if(t.code == 1){
					callBack.success(t);
				}else{
					callBack.failure(new ServiceError(0,t.message));
				}
			}

			@Override
			public void failure(RetrofitError error) {
				callBack.failure(new ServiceError(error));
			}
		});
	}

	/**
	 * Passes type, leg and teamId through unchanged as strings.
	 */
	public void requestCalendarData(String type,String leg,String teamId,final HttpCallBack callBack){
		recoveryService.requestCalendarData(type, leg, teamId, new Callback<CalendarDataResult>() {

			@Override
			public void success(CalendarDataResult t, Response response) {
				if(t.code == 1){

					callBack.success(t);

				}else {
					// The message is logged under the method name as tag after the failure
					// callback has already run.
					callBack.failure(new ServiceError(0,t.message));
					Log.e("requestCalendarData", t.message);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				callBack.failure(new ServiceError(error));
			}
		});
	}

	/**
	 * Binds the doctor team of the plan given by planGid and sends type along with it.
	 */
	public void bindingDoctorTeam(String planGid, String type, final HttpCallBack callBack){
		recoveryService.bindingDoctorTeam(planGid, type, new Callback<ServiceResult>() {

			@Override
			public void success(ServiceResult t, Response response) {
				if(t.code == 1){
					callBack.success(t);
				}else{
					// failure receives null here, not a ServiceError, so the caller's failure
					// handler must accept a null argument and gets no server message.
					callBack.failure(null);
				}

			}

			@Override
			public void failure(RetrofitError error) {
				callBack.failure(new ServiceError(error));
			}
		});
	}

	/**
	 * Only a reply with code 1 reaches success, carrying the team id and its doctors; any other
	 * code becomes a ServiceError with code 0 that carries the server message.
	 */
	public void queryDoctorTeam(final HttpCallBack callBack){
		recoveryService.queryDoctorTeam(new Callback<DoctorTeamResult>() {

			@Override
			public void success(DoctorTeamResult t, Response response) {
				if(t.code == 1){
					callBack.success(t);
				}else {
					callBack.failure(new ServiceError(0,t.message));
				}
			}

			@Override
			public void failure(RetrofitError error) {
				callBack.failure(new ServiceError(error));
			}
		});
	}
	
	/**
	 * Looks up firmware information for the hardware version and image type given.
	 */
	public void getDeviceVersion(String version, String type, final HttpCallBack callback){
	    recoveryService.getDeviceVersion(version, type, new Callback<DeviceVersionResult>() {
            
            @Override
            public void success(DeviceVersionResult t, Response response) {
                
                // On code 1, the FirmwareInfo for the requested version and type is in
                // result_data.
                if(t.code == 1){                    
                    callback.success(t);                    
                }else{
                    callback.failure(new ServiceError(0,t.message));
                }
                
            }
            
            @Override
            public void failure(RetrofitError error) {
                callback.failure(new ServiceError(error));
            }
        });
	}
	
	/**
	 * Saves the sports data given as a JSON array.
	 */
	public void saveSportsData(String json,final HttpCallBack callback){
	    // The JSON is sent as one string, and the reply holds only code and message.
	    recoveryService.saveSportsData(json, new Callback<ServiceResult>() {
            
            @Override
            public void success(ServiceResult t, Response response) {
                
                if(t.code == 1){                    
                    
                    callback.success(t);                    
                }else {
                    callback.failure(new ServiceError(0,t.message));
                }
                
            }
            
            @Override
            public void failure(RetrofitError error) {
                
                callback.failure(new ServiceError(error));
            }
        });
	}
	
	public void getSportsAmountData(final HttpCallBack callBack){
	    recoveryService.getSportsAmountData(new Callback<SportsAmountResult>() {
            
            @Override
            public void success(SportsAmountResult t, Response response) {
                // On code 1, result_data holds a list of SportAmountResultEntity.
                if(t.code == 1){                    
                    
                    callBack.success(t);                    
                }else {
                    callBack.failure(new ServiceError(0,t.message));
                }
                
            }
            
            @Override
            public void failure(RetrofitError error) {
                callBack.failure(new ServiceError(error));
            }
        });
	}
	
}
