/*
 * Full-screen viewer for one chat picture: go packs a local path and a remote URL into the intent,
 * and onCreate shows the local file when it exists on disk and otherwise hands the URL to the
 * shared ImageLoader.
 */
package com.sytenia.bonedict.patient.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytenia.bonedict.patient.R;

import java.io.File;

/**
 * 聊天图片浏览：全屏显示一张聊天图片，本地文件存在时显示本地文件，否则从网址加载
 */
public class ImageBrowserActivity extends Activity {
	private static final String EXTRA_FILE_PATH = "extra_file_path";
	private static final String EXTRA_FILE_URL = "extra_file_url";

	public static void go(Context context, String filePath, String fileUrl) {
		Intent intent = new Intent(context, ImageBrowserActivity.class);
		intent.putExtra(EXTRA_FILE_PATH, filePath);
		intent.putExtra(EXTRA_FILE_URL, fileUrl);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window features requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_image_brower_layout);
		ImageView imageView = (ImageView) findViewById(R.id.imageView);

		String filePath = getIntent().getStringExtra(EXTRA_FILE_PATH);
		String fileUrl = getIntent().getStringExtra(EXTRA_FILE_URL);
		String uri;
		if (new File(filePath).exists()) {
			uri = "file://" + filePath;
		} else {
			uri = fileUrl;
		}
		ImageLoader.getInstance().displayImage(uri, imageView);
	}
}
