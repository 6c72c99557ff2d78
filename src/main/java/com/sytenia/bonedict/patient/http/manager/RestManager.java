package com.sytenia.bonedict.patient.http.manager;

import com.google.gson.Gson;
import com.sytenia.bonedict.patient.entity.AccessToken;
import com.sytenia.bonedict.patient.utils.UrlHelper;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Lazily created singleton whose RestAdapter targets the main API. The host is the Java system
 * property "bonedict.server", defaulting to UrlHelper.URL_HOST. Replies are parsed with Gson.
 * While signed in, every request carries the saved token in the HTTP header "token".
 */
public class RestManager {

	private RestAdapter mRestAdapter;
	private static RestManager mRestManager;

	private RestManager()
	{
		mRestAdapter = new RestAdapter.Builder()
		.setEndpoint(System.getProperty("bonedict.server", UrlHelper.URL_HOST))
		.setConverter(new GsonConverter(new Gson()))
		.setRequestInterceptor(new RequestInterceptor() {
			@Override
			public void intercept(RequestFacade request) {
				// 登录后每个请求都带上 token；未登录时不加
				AccessToken accessToken = AuthManager.getInstance().getAccessToken();
				if (accessToken != null && accessToken.token != null) {
					request.addHeader("token", accessToken.token);
				}
			}
		})
		.build();
	}

	public static RestManager getInstance()
	{
		if(mRestManager==null)
			mRestManager = new RestManager();
		return mRestManager;
	}

	public <T> T create(Class<T> service) {
		return mRestAdapter.create(service);
	}
}
