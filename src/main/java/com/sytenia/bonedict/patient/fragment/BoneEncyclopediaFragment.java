/*
 * Supplies encyclopedia entries of category 6 to the list logic in EncyclopediaBaseFragment, up to
 * ten per request. fetchData asks for the first page with a null cursor, while loadMore passes the
 * id of the last listed entry as the cursor. Both wrap the caller's callback and forward success
 * and failure to it unchanged. The keyword stays null in both calls.
 */
package com.sytenia.bonedict.patient.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sytenia.bonedict.patient.entity.OrthorpedicsGuideEntity;
import com.sytenia.bonedict.patient.http.manager.EncyclpediaManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 骨科百科
 */
public class BoneEncyclopediaFragment extends EncyclopediaBaseFragment {

	private static final int PAGE_SIZE = 10;

	private String mKeyWord = null;
	private String mCurrId = null;
	/**
	 * Count sent with every request.
	 */
	protected int mCount = PAGE_SIZE;
	private int mCategory = 6;

	public static Fragment newInstance() {
		Fragment fragment = new BoneEncyclopediaFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void fetchData(final Callback<OrthorpedicsGuideEntity> callback) {
		EncyclpediaManager.getInstance().fetchOrthopedicsGuideData(mKeyWord, null, mCount,
				mCategory, null, new Callback<OrthorpedicsGuideEntity>() {
					@Override
					public void success(OrthorpedicsGuideEntity orthorpedicsGuideEntity,
										Response response) {
						callback.success(orthorpedicsGuideEntity,response);
					}

					@Override
					public void failure(RetrofitError error) {
						callback.failure(error);
					}
		});
	}

	@Override
	protected void loadMore(final Callback<OrthorpedicsGuideEntity> callback) {

		// The cursor moves only when an item is listed; otherwise mCurrId keeps its
		// last value, null at first.
		if (null != mListInfos && mListInfos.size() > 0) {
			mCurrId = mListInfos.get(mListInfos.size() - 1).getTbId();
		}
		// Same call as fetchData except for the cursor argument.
		EncyclpediaManager.getInstance().fetchOrthopedicsGuideData(mKeyWord, mCurrId, mCount,
				mCategory, null, new Callback<OrthorpedicsGuideEntity>() {
					@Override
					public void success(OrthorpedicsGuideEntity orthorpedicsGuideEntity,
										Response response) {
						callback.success(orthorpedicsGuideEntity, response);
					}

					@Override
					public void failure(RetrofitError error) {
						callback.failure(error);
					}
				});
	}
}
