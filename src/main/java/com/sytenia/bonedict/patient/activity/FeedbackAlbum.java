/*
 * Queries MediaStore for picture file paths once when the screen opens and shows them in a grid.
 * The selection list starts with the paths already held in Bimp.tempSelectImages. Tapping a cell
 * goes through toggle, which updates the selection, redraws the grid and refreshes the count on
 * the confirm button. The adapter draws a tick on every cell whose path is in the selection.
 * onConfirm is the only place that writes back to Bimp.
 */
package com.sytenia.bonedict.patient.activity;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.photo.util.Bimp;
import com.sytenia.bonedict.patient.photo.util.ImageItem;
import com.sytenia.bonedict.patient.utils.AndTools;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app album for the feedback screen: lists the device's pictures and lets the user tick up to
 * MAX_PIC of them. On confirm the ticked pictures replace Bimp.tempSelectImages, in the order they
 * were ticked, and the screen returns RESULT_OK. Back or cancel leaves Bimp as it was.
 */
@InjectLayer(R.layout.plugin_camera_album)
public class FeedbackAlbum extends BaseActivity implements View.OnClickListener {

    /**
     * Limits the selection in toggle and is shown as the denominator on the confirm button.
     */
    private static final int MAX_PIC = 9;
    @InjectView(R.id.myGrid)
    private GridView mGridView;
    @InjectView(R.id.myText)
    private TextView mEmptyText;
    @InjectView(R.id.ok_button)
    private Button mOkButton;
    /**
     * File paths of all pictures on the device, newest first.
     */
    private List<String> mImagePaths = new ArrayList<>();
    /**
     * File paths of the ticked pictures, in the order they were ticked.
     */
    private List<String> mSelectedPaths = new ArrayList<>();
    private AlbumAdapter mAdapter;
    /**
     * Set by FeedbackActivity ("for_result_key"): the picks are handed back through the result.
     */
    private boolean mForResult;

    @InjectInit
    private void init() {
        setmTitleText(getString(R.string.album));
        // When the extra is missing, confirm still rewrites Bimp and finishes, but sets no result.
        mForResult = getIntent().getBooleanExtra("for_result_key", false);
        // Pictures picked in an earlier visit are still in Bimp until the feedback screen closes;
        // they start ticked.
        for (ImageItem item : Bimp.tempSelectImages) {
            mSelectedPaths.add(item.getImagePath());
        }
        loadImages();
        mAdapter = new AlbumAdapter();
        mGridView.setAdapter(mAdapter);
        // The empty text shows when the query found no pictures or returned null.
        mGridView.setEmptyView(mEmptyText);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter reads the same list, so a grid position always maps to the path
                // shown in that cell.
                toggle(mImagePaths.get(position));
            }
        });
        mOkButton.setOnClickListener(this);
        updateOkButton();
    }

    private void loadImages() {
        // Only the file path column is read, newest first by DATE_ADDED.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // query returns null when no media provider answers
        if (cursor == null) {
            return;
        }
        int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        while (cursor.moveToNext()) {
            mImagePaths.add(cursor.getString(dataIndex));
        }
        cursor.close();
    }

    private void toggle(String path) {
        // Paths are compared by string equality. Removing keeps the order of the others; for
        // example, [a, b, c] with b tapped becomes [a, c], and tapping b again gives [a, c, b].
        if (mSelectedPaths.contains(path)) {
            mSelectedPaths.remove(path);
        } else if (mSelectedPaths.size() < MAX_PIC) {
            mSelectedPaths.add(path);
        } else {
            AndTools.showToast(this, getString(R.string.only_choose_num, MAX_PIC));
            return;
        }
        // The whole grid is refreshed so that the tick on the tapped cell is redrawn.
        mAdapter.notifyDataSetChanged();
        updateOkButton();
    }

    private void updateOkButton() {
        // For example, three ticked pictures show "(3/9)" after the confirm label.
        mOkButton.setText(getString(R.string.dialog_confirm) + "(" + mSelectedPaths.size() + "/" + MAX_PIC + ")");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                onConfirm();
                break;
        }
    }

    private void onConfirm() {
        // Replaces rather than merges: pictures unticked here drop out of Bimp, and each new
        // ImageItem carries only its path.
        Bimp.tempSelectImages.clear();
        for (String path : mSelectedPaths) {
            ImageItem item = new ImageItem();
            item.imagePath = path;
            Bimp.tempSelectImages.add(item);
        }
        if (mForResult) {
            // Without setResult, the caller receives the platform default, RESULT_CANCELED.
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * Caches a cell's two image views so a recycled cell skips findViewById.
     */
    class ViewHolder {
        ImageView imageView;
        ImageView chosen;
    }

    class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImagePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return mImagePaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because paths have no numeric key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(FeedbackAlbum.this, R.layout.plugin_camera_select_imageview, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
                holder.chosen = (ImageView) convertView.findViewById(R.id.choosedbt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String path = mImagePaths.get(position);
            ImageLoader.getInstance().displayImage("file://" + path, holder.imageView);
            // Set on every bind, so a recycled cell never keeps the previous picture's tick.
            holder.chosen.setVisibility(mSelectedPaths.contains(path) ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
