/* Stand-in for Taobao's ImageBinder: shows the picture at a url in an ImageView, through Universal Image Loader. */
package android.taobao.imagebinder;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageBinder {

	public void setImageDrawable(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView);
	}
}
