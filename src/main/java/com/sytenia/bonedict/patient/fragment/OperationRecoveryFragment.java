/*
 * Binds the encyclopedia list to one category of guide data, fetched in pages of PAGE_SIZE items
 * with no keyword. fetchData asks for the first page with no cursor. loadMore passes the last
 * loaded item's TbId as a cursor, so the server can return the items that follow. Both relay the
 * response to the base class callback unchanged.
 */
package com.sytenia.bonedict.patient.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sytenia.bonedict.patient.entity.OrthorpedicsGuideEntity;
import com.sytenia.bonedict.patient.http.manager.EncyclpediaManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OperationRecoveryFragment extends EncyclopediaBaseFragment{

    private static final int PAGE_SIZE = 10;
    private String mKeyWord = null;
    private String mCurrId = null;
    /**
     * Page size sent with every request, for both the first page and loadMore.
     */
    protected int mCount = PAGE_SIZE;
    /**
     * Category id sent with every request.
     */
    private int mCategory = 8;

    /**
     * Returns a new instance with an empty arguments bundle.
     */
    public static Fragment newInstance() {
        OperationRecoveryFragment fragment = new OperationRecoveryFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void fetchData(final Callback<OrthorpedicsGuideEntity> callback) {
        // The second argument is the paging cursor. Null here requests the first page, which
        // matches the base class replacing the whole list on success.
        EncyclpediaManager.getInstance().fetchOrthopedicsGuideData(mKeyWord, null, mCount, mCategory, null, new Callback<OrthorpedicsGuideEntity>() {
            @Override
            public void success(OrthorpedicsGuideEntity orthorpedicsGuideEntity, Response response) {
                callback.success(orthorpedicsGuideEntity, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    @Override
    protected void loadMore(final Callback<OrthorpedicsGuideEntity> callback) {
        // The id of the last loaded item becomes the cursor for the next request. With none, the
        // previous mCurrId is reused, which is null on the first call.
        if (mListInfos != null) {
            if (mListInfos.size() > 0) {
                mCurrId = mListInfos.get(mListInfos.size() - 1).getTbId();
            }
        }
        EncyclpediaManager.getInstance().fetchOrthopedicsGuideData(mKeyWord, mCurrId, mCount, mCategory, null, new Callback<OrthorpedicsGuideEntity>() {
            @Override
            public void success(OrthorpedicsGuideEntity orthorpedicsGuideEntity, Response response) {
                callback.success(orthorpedicsGuideEntity, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

}
