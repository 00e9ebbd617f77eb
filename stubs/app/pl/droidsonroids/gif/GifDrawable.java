/*
 * Stand-in of pl.droidsonroids.gif's GifDrawable: the served library's native decoder can't run
 * under Robolectric, so this one decodes the resource's first frame and shows it as a still picture.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {
	public GifDrawable(Resources res, int id) throws IOException {
		super(res, BitmapFactory.decodeResource(res, id));
	}
}
