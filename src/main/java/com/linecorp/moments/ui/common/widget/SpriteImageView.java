/*
 * Displays a sprite-sheet image loaded through Universal Image Loader with a fade-in, then finds
 * or builds a SpriteImageHandler from the disk-cached file so that play can swap in successive
 * frames. setImageUri stores a callback that runs when loading finishes, or at once when the same
 * URI is requested again, and fImageUri filters out callbacks from superseded loads.
 */
package com.linecorp.moments.ui.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.linecorp.moments.R;
import com.linecorp.moments.util.MyLog;
import com.linecorp.moments.util.SpriteImageCache;
import com.linecorp.moments.util.SpriteImageHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;

public class SpriteImageView extends ImageView {

    private String fImageUri;
    /**
     * Callback run on load completion; replaced on every setImageUri call.
     */
    private Runnable fRunnable;
    private SpriteImageHandler fSpriteImageHandler;

    public SpriteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For the current non-null URI the new callback runs at once and the existing handler is kept.
     * Otherwise the handler is cleared, so play does nothing until the new load has finished. A
     * null URI clears the image without running the callback.
     */
    public void setImageUri(String imageUri, Runnable runnable) {
        fRunnable = runnable;

        if (imageUri != null && imageUri.equals(fImageUri)) {
            onLoadComplete();
            return;
        }

        fSpriteImageHandler = null;
        fImageUri = imageUri;
        if (fImageUri == null) {
            ImageLoader.getInstance().cancelDisplayTask(this);
            setImageBitmap(null);
        } else {
            loadImage(imageUri);
        }
    }

    private void loadImage(final String imageUri) {
        // Fades in over 300 ms, and keeps disk caching because the callback builds the handler
        // from the cached file.
        DisplayImageOptions spriteOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.color.transparent)
            .showImageForEmptyUri(R.color.transparent)
            .showImageOnFail(R.color.transparent)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .extraForDownloader("sprite")
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new FadeInBitmapDisplayer(300))
            .build();
        
        ImageLoader.getInstance().cancelDisplayTask(this);
        ImageLoader.getInstance().displayImage(imageUri, this, spriteOptions, new SimpleImageLoadingListener() {
            @Override public void onLoadingComplete(String oldImageUri, View view, Bitmap loadedImage) {
                // Ignores results for a URI that has since been replaced.
                if (!oldImageUri.equals(fImageUri)) return;

                // Runs before the handler is looked up, so the handler may still be null inside
                // the callback, and the callback runs even if building the handler later fails.
                onLoadComplete();
                setImageBitmap(loadedImage);

                SpriteImageCache spriteImageCache = SpriteImageCache.getInstance();
                fSpriteImageHandler = spriteImageCache.get(oldImageUri);

                if (fSpriteImageHandler == null) {
                    File file = ImageLoader.getInstance().getDiskCache().get(oldImageUri);
                    if (file == null) {
                        MyLog.d("fSpriteImageHandler cache is null");
                        return;
                    }
                    try {
                        fSpriteImageHandler = new SpriteImageHandler(file);
                        spriteImageCache.put(oldImageUri, fSpriteImageHandler);
                    } catch (IOException e) {
                        // On failure the handler stays null and play does nothing.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void onLoadComplete() {
        if (fRunnable != null) fRunnable.run();
    }

    /**
     * Shows the next frame per call; a negative index leaves the image unchanged.
     */
    public void play() {
        if (fSpriteImageHandler != null) {
            int index = fSpriteImageHandler.getNextFrameIndex();
            if (index >= 0) {
                setImageBitmap(fSpriteImageHandler.getFrame(index).getBitmap());
            }
        }
    }

    /**
     * Returns the bitmap currently shown, such as the last frame set by play, or null when the
     * drawable is not a BitmapDrawable.
     */
    public Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap(); 
        }
        return null;
    }
}
