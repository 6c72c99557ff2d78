/*
 * Holds one Retrofit RestAdapter for uploads, built lazily by getInstance, and makes service
 * proxies from it through create. The endpoint comes from the bonedict.server system property, or
 * a fixed upload host when that property is unset.
 */
package com.sytenia.bonedict.patient.http.manager;

import retrofit.RestAdapter;

public class UploadRestManager {
	
	private RestAdapter mRestAdapter;
	private static UploadRestManager mRestManager;
	
	private UploadRestManager()
	{
		mRestAdapter = new RestAdapter.Builder()
		.setEndpoint(System.getProperty("bonedict.server", "https://upload.api-host.example"))
		.build();
	}
	
	public static UploadRestManager getInstance()
	{
		if(mRestManager==null)
			mRestManager = new UploadRestManager();
		return mRestManager;
	}
	
	 public <T> T create(Class<T> service) {
	    return mRestAdapter.create(service);
	  }
}
