/*
 * Collects a written feedback message, an optional reply request and up to nine pictures, uploads
 * each picture, then submits the message with the returned image ids. Picked picture URIs live in
 * mPickedPicList. refreshPicList rebuilds mPicUrlList from them and appends a null "add"
 * placeholder while fewer than nine are held, and PicListAdapter draws that list in the horizontal
 * list view. Tapping the placeholder opens the fetch dialog, whose camera or album choice comes
 * back through onActivityResult and refreshes the list. On save, upload starts one asynchronous
 * upload per picture, and a shared synchronized counter lets the last callback to finish call
 * feedback, which commits the text and the comma-joined ids.
 */
package com.sytenia.bonedict.patient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.custom.hlistview.AdapterView;
import com.sytenia.bonedict.patient.custom.hlistview.HListView;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.UserManager;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.photo.upload.UploadResult;
import com.sytenia.bonedict.patient.photo.upload.UploadService;
import com.sytenia.bonedict.patient.photo.util.Bimp;
import com.sytenia.bonedict.patient.photo.util.FileUtils;
import com.sytenia.bonedict.patient.photo.util.ImageItem;
import com.sytenia.bonedict.patient.utils.AndTools;
import com.sytenia.bonedict.patient.utils.FetchPhotoDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

@InjectLayer(R.layout.activity_feedback_layout)
public class FeedbackActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Request codes let onActivityResult tell a camera result from an album result; openCapture
     * and openPhotoLibrary pass them through startActivityForResult.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 10008;
    public static final int REQUEST_PHOTO_LIBRARY = 10009;
    /**
     * Upper bound on pictures; when the list holds this many, refreshPicList adds no placeholder,
     * so the add button disappears.
     */
    private static final int MAX_PIC = 9;
    private static final int DEFAULT_WIDTH = 200;
    private static final int DEFAULT_HEIGHT = 200;
    @InjectView(R.id.listview)
    private HListView mListView;
    @InjectView(R.id.check)
    private CheckBox mCheck;
    @InjectView(R.id.save)
    private Button mSave;
    @InjectView(R.id.edittext)
    private EditText mContent;
    private FetchPhotoDialog mFetchPhotoDialog;
    /**
     * Display list: the picked URIs followed by a null entry for the add button whenever fewer
     * than MAX_PIC are picked.
     */
    private List<Uri> mPicUrlList = new ArrayList<>();
    private PicListAdapter mAdapter;
    /**
     * The real selection; refreshPicList rebuilds mPicUrlList from it.
     */
    private List<Uri> mPickedPicList = new ArrayList<>();
    /**
     * Image ids returned by successful uploads, in callback order rather than picture order;
     * cleared at the start of each upload run.
     */
    private List<String> gids = new ArrayList<>();
    /**
     * Output URI handed to the camera; onActivityResult appends this value on success rather than
     * reading the result intent.
     */
    private Uri mImageUri;
    private int mCurrentPos = -1;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mDialog;
    /**
     * Only the null placeholder reacts to a tap, by opening the fetch dialog; taps on pictures do
     * nothing here.
     */
    final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Uri uri = mPicUrlList.get(position);
            if(uri == null){
                showDialog();
            }
        }
    };
    private final FetchPhotoDialog.FetchPhotoClickListener mFetchPhotoClickListener = new FetchPhotoDialog.FetchPhotoClickListener() {
        @Override
        public void fetchFromAlbumClick() {
            openPhotoLibrary(REQUEST_PHOTO_LIBRARY);
        }
        @Override
        public void fetchFromCameraClick() {
            // The returned URI is remembered so onActivityResult can add the captured picture; it
            // is null when storage is unavailable and no camera was started.
            mImageUri = openCapture(REQUEST_IMAGE_CAPTURE);
        }


        @Override
        public void cancelClick() {

        }
    };

    @InjectInit
    private void init() {
        setmTitleText(getString(R.string.setting_feedback));
        mSave.setOnClickListener(this);
        // initGridView must run first, because refreshPicList ends by calling notifyDataSetChanged
        // on mAdapter, which is null until then.
        initGridView();
        refreshPicList();
    }

    private void refreshPicList(){
        // Rebuilding from scratch keeps exactly one placeholder at the end: with 3 picked the list
        // becomes [u1, u2, u3, null], and with 9 it holds the 9 URIs alone.
        mPicUrlList.clear();
        mPicUrlList.addAll(mPickedPicList);
        addAddIcon();
        updateGridView();
    }

    private void addAddIcon(){
        if(mPicUrlList.size() < MAX_PIC) mPicUrlList.add(null);
    }

    private void updateGridView(){
        mAdapter.notifyDataSetChanged();
    }

    private void initGridView(){
        mAdapter = new PicListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
    }

    private void showDialog(){
        // Created on the first tap and reused on later ones.
        if(mFetchPhotoDialog==null){
            mFetchPhotoDialog = new FetchPhotoDialog(this);
            mFetchPhotoDialog.setFetchPhotoClickListener(mFetchPhotoClickListener);
        }
        mFetchPhotoDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.save:
                onSaveClick();
                break;
        }
    }

    private void onSaveClick() {
        String content = mContent.getEditableText().toString();
        // Empty text stops the save with a toast, so pictures alone are not submitted.
        if(TextUtils.isEmpty(content)){
            AndTools.showToast(this,getString(R.string.setting_feedback_content_null));
            return;
        }

        // The reply checkbox becomes 0 or 1, which feedback later turns into the string passed to
        // commitFeedback.
        int hasReply = 0;
        if(mCheck.isChecked()){
            hasReply = 1;
        }else{
            hasReply = 0;
        }
        // mDialog stays open across all uploads and is dismissed only in the feedback callbacks.
        mDialog = AndTools.showProgress(this,null,getString(R.string.feedbacking),true,true);
        upload(content,hasReply);
    }

    /**
     * Sets the pending counter before starting any upload. With [u1, u2, u3, null] the count is 4
     * and the last entry is null, so 3 uploads start. With no pictures the list is just [null],
     * the counter becomes 0 and feedback is called directly.
     */
    private void upload(String content, int hasReply){
        // Ids from an earlier save attempt are dropped before this run collects new ones.
        gids.clear();
        int count = mPicUrlList.size();
        // unless MAX_PIC pictures are held, the last entry is the "add" placeholder and is not uploaded
        if(mPicUrlList.get(count - 1) != null){
            mUploadCount = count;
        }else{
            mUploadCount = count -1;
        }
        if(mUploadCount > 0){
            for(int i=0;i < mUploadCount;i++){
                Uri uri = mPicUrlList.get(i);
                uploadImage(uri,content,hasReply);
            }
        }else{
            feedback(content,hasReply);
        }
    }

    /**
     * Re-encodes one picture at the downsampled size into a temp file and posts it. Both callbacks
     * decrement the shared counter, so a failed upload still lets the run finish, and the feedback
     * goes out with the ids that did arrive.
     */
    public void uploadImage(Uri uri,final String content,final int hasReply){
        // A new RestAdapter is built for each picture; the endpoint comes from the bonedict.server
        // system property, with a built-in default.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("bonedict.server", "https://upload.service.example"))
                .build();
        UploadService service = restAdapter.create(UploadService.class);
        if(uri != null){
            // getBitmapSize must run before getBitmap, which reads the width and height fields it
            // sets.
            getBitmapSize(uri);
            Bitmap bitmap = getBitmap(uri);
            // The temp file name ends in the current time in milliseconds.
            String filePath = FileUtils.saveBitmap(bitmap, "snail_temp"+System.currentTimeMillis());
            File file = new File(filePath);
            TypedFile typedFile = new TypedFile("application/octet-stream", file);
            // The rotation is read from the original picture (the re-encoded temp file carries no
            // EXIF) and sent with the upload.
            int degree = AndTools.getImageRotatedDegrees(getFilePath(uri));
            service.uploadImage(typedFile,degree,480,320,"png",new retrofit.Callback<UploadResult>() {
                @Override
                public void success(UploadResult uploadResult, Response response) {
                    if(uploadResult.getImgGid() != null){
                        // A success without an image id is still counted but adds nothing to gids.
                        gids.add(uploadResult.getImgGid());
                    }
                    decreaseUploadCount();
                    // Only the callback that brings the counter to zero submits the feedback.
                    if(getUploadCount() == 0){
                        feedback(content, hasReply);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    decreaseUploadCount();
                    if(getUploadCount() == 0){
                        feedback(content,hasReply);
                    }
                }
            });
        }
    }

    /**
     * Joins the ids with commas and no trailing separator: [a, b, c] gives "a,b,c", one id gives
     * "a", and none gives an empty string.
     */
    private void feedback(String content,int hasReply) {
        StringBuilder sb = new StringBuilder();
        int len = gids.size();
        for(int i=0;i<len;i++){
            String gid = gids.get(i);
            sb.append(gid);
            if(i != len-1){
                sb.append(",");
            }
        }
        // On success the result screen opens and this activity finishes, which also clears the
        // shared album selection; on failure the dialog closes and the user stays here to retry.
        UserManager.getInstance().commitFeedback(content,hasReply + "",sb.toString(),new HttpCallBack() {
            @Override
            public void success(ServiceResult obj) {
                AndTools.showToast(FeedbackActivity.this,getString(R.string.feedback_success));
                AndTools.dismissDialog(mDialog);
                FeedbackResultActivity.launch(FeedbackActivity.this);
                finish();
            }

            @Override
            public void failure(ServiceError error) {
                AndTools.dismissDialog(mDialog);
                AndTools.showToast(FeedbackActivity.this, getString(R.string.feedback_fail));
            }
        });
    }

    /**
     * Both counter accessors synchronize on the activity, so callbacks running at the same time
     * see a consistent count.
     */
    private synchronized void decreaseUploadCount(){
        mUploadCount--;
    }

    private int mUploadCount = 0;
    private synchronized int getUploadCount(){
        return mUploadCount;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled camera or album results change nothing.
        if(Activity.RESULT_OK==resultCode){
            switch (requestCode) {
                case REQUEST_IMAGE_CAPTURE:
                    // Camera results append to the selection, unlike album results.
                    if (mImageUri != null) {
                        mPickedPicList.add(mImageUri);
                        refreshPicList();
                    }
                    break;
                case REQUEST_PHOTO_LIBRARY:
                    // Album results replace the whole selection, capped at 9 entries taken from
                    // the shared Bimp.tempSelectImages.
                    ArrayList<ImageItem> images = Bimp.tempSelectImages;
                    // Example: 12 album selections keep the first 9, and 4 selections keep all 4.
                    int numImages = MAX_PIC;
                    if(images.size() <= numImages) numImages = images.size();
                    List<Uri> picUrlList = new ArrayList<>();
                    for(int i=0;i<numImages;i++){
                        ImageItem item = images.get(i);
                        Uri uri = Uri.fromFile(new File(item.getImagePath()));
                        picUrlList.add(uri);
                    }
                    if(mPickedPicList.size()>0){
                        mPickedPicList.clear();
                    }
                    mPickedPicList.addAll(picUrlList);
                    refreshPicList();
                    break;
            }
        }

    }



    private Uri openCapture(int requestCode) {
        Uri imageUri;
        // Without mounted external storage, no camera is started and null is returned.
        if(!isCanUseSDCard()){
            Toast.makeText(this, R.string.sdcard_unavailable, Toast.LENGTH_SHORT).show();
            imageUri = null;
        }else{
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            String strDate = simpleDate.format(new Date());
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, strDate);

            // The picture slot is first registered with the media store; if that insert throws, a
            // file named after the timestamp in the app's image cache directory is used instead.
            try{
                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }catch (Throwable e){
                File outputImage = new File(getImageCacheDir(FeedbackActivity.this).getAbsolutePath(), strDate + ".jpg");
                imageUri = Uri.fromFile(outputImage);
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(intent, requestCode);
        }
        return imageUri;
    }

    private void openPhotoLibrary(int requestCode) {
        Intent intent = new Intent();
        intent.setClass(this, FeedbackAlbum.class);
        // These extras tell FeedbackAlbum that it was opened for a result, and with which request
        // code.
        intent.putExtra("for_result_key", true);
        intent.putExtra("for_result_request_code", requestCode);
        startActivityForResult(intent, requestCode);
    }

    class ViewHolder{
        ImageView imageView;
    }

    /**
     * Item lookups return null and 0; only getCount and getView are backed by mPicUrlList.
     */
    class PicListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mPicUrlList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the tag, so findViewById runs once per
            // inflated row.
            if(convertView == null){
                holder = new ViewHolder();
                convertView = View.inflate(FeedbackActivity.this, R.layout.feedback_image_layout,null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageview);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            Uri uri = mPicUrlList.get(position);
            if(uri != null){
                // Each bind decodes the picture again, downsampled through getBitmapSize and
                // getBitmap.
                getBitmapSize(uri);
                holder.imageView.setImageBitmap(getBitmap(uri));
            }else{
                holder.imageView.setImageResource(R.mipmap.add_icon);
            }
            return convertView;
        }
    }

    public interface DialogListener{
        void onDialogDoneClick();
        void onDialogCancelClick();
    }

    private void asyncAvatarListToService(){

    }

    /**
     * The dialog is built once, so title, message and flags from later calls are not applied; only
     * show() repeats.
     */
    private void showProgress(final CharSequence title, final CharSequence message, final boolean indeterminate, final boolean cancelable){
        if(mProgressDialog == null){
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(message);
            mProgressDialog.setIndeterminate(indeterminate);
            mProgressDialog.setCancelable(cancelable);
        }
        mProgressDialog.show();
    }

    private void dismissDialog(){
        if(mProgressDialog!=null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
            mProgressDialog.cancel();
        }
    }

    /**
     * The done label goes on the negative button and calls the listener before dismissing; the
     * cancel label goes on the positive button and only dismisses.
     */
    private void showDialog(String title,String message,String done,String cancel,final DialogListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNegativeButton(done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDialogDoneClick();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private boolean isCanUseSDCard(){
        // Only the mounted state counts; a read-only mount returns false.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            return true;
        }else{
            return false;
        }
    }

    private File getImageCacheDir(Context context){
        return getCacheDirByType("uil-images");
    }

    /**
     * Returns a subfolder of the app's internal cache directory, creating it when missing.
     */
    private File getCacheDirByType(String type){
        File cacheDirs = getCacheDir();
        File cacheDir = new File(cacheDirs, type);
        if(cacheDir!=null&&!cacheDir.exists()){
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * True when mCurrentPos points at a real picture above index 0 and before the placeholder;
     * with [u1, u2, u3, null] that means positions 1 and 2.
     */
    private boolean isShowDeleteMenu(){
        int count = mPicUrlList.size();
        int lastIndex = count;
        if(mPicUrlList.get(lastIndex-1)==null){
            lastIndex -=1;
        }
        if(mCurrentPos > 0 && mCurrentPos < lastIndex){
            return true;
        }else{
            return false;
        }
    }

    private void onSaveRecord() {

    }

    /**
     * Shared decode state: getBitmapSize writes width and height, and getBitmap derives sampleSize
     * from them, so the two calls must be paired for the same URI.
     */
    private int width;
    private int height;
    private int sampleSize = 1;
    /**
     * Decoding only the bounds reads the dimensions without allocating pixels; getBitmap opens a
     * separate stream because decoding consumes this one.
     */
    private void getBitmapSize(Uri uri) {
        InputStream inputStream = null;
        try{
            inputStream = getInputStream(uri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream,null,opts);
            width = opts.outWidth;
            height = opts.outHeight;
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private Bitmap getBitmap(Uri uri){
        InputStream inputStream = null;
        try {
            inputStream = getInputStream(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // downsample until both sides fit within 400px
        sampleSize = 1;
        // Example: a 1600x1200 picture doubles the sample size to 2 (800x600) and then to 4
        // (400x300), where neither side is above 400.
        while((width /sampleSize)>400||height/sampleSize>400){
            sampleSize *= 2;
        }
        try{
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize;
            return BitmapFactory.decodeStream(inputStream,null,opts);
        }finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * File URIs are opened directly and others through the content resolver; a file that is not
     * found yields null instead of an exception.
     */
    private InputStream getInputStream(Uri uri) throws IOException {
        InputStream inputStream = null;
        try{
            if(uri.getScheme().equals("file")){
                inputStream = new FileInputStream(uri.getPath());
            }else{
                inputStream = getContentResolver().openInputStream(uri);
            }
        }catch (FileNotFoundException e){
        }
        return inputStream;
    }

    /**
     * File URIs yield their own path; other URIs are resolved through a content query.
     */
    private String getFilePath(Uri uri){
        String imgPath = null;
        try{
            if(uri.getScheme().equals("file")){
                imgPath = uri.getPath();
            }else{
                imgPath = getFilePathByUri(uri);
            }

        }catch (FileNotFoundException e){
        }
        return imgPath;
    }

    /**
     * Reads column index 1 of the first result row as the path.
     */
    private String getFilePathByUri(Uri uri) throws FileNotFoundException {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        String imgPath = cursor.getString(1);
        cursor.close();
        return imgPath;
    }

    private void displayView(int position, ImageView item) {
        Uri uri = mPicUrlList.get(position);
        if(isAddIcon(position,uri)){
            item.setImageResource(R.mipmap.add_icon);
            return;
        }
    }

    /**
     * The placeholder is recognized by being both null and last.
     */
    private boolean isAddIcon(int position,Uri uri){
        return position == mPicUrlList.size() - 1 && uri == null;
    }

    /**
     * Clears the shared album selection so that it is not reused the next time the album opens.
     */
    @Override
    public void finish() {
        Bimp.tempSelectImages.clear();
        super.finish();
    }
}
