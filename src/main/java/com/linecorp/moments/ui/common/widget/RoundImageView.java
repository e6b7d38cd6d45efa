/*
 * Shows an image clipped to a circle inside the largest centered square of the view, optionally
 * tinted and inset by a border, and shows a fallback drawable whenever setImageDrawable receives
 * null. onDraw rebuilds a cached circular bitmap through getRoundedCroppedBitmap only when the
 * displayed drawable changes, then draws it into the square. Images arrive through Universal Image
 * Loader via setUrl, or via setAnimatedThumbnailUrl, whose load callback also builds a
 * SpriteImageHandler from the disk-cached file so later play calls can step through frames.
 * fImageUri drops stale callbacks and repeated requests, and clear resets it together with the
 * sprite handler.
 */
package com.linecorp.moments.ui.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.linecorp.moments.R;
import com.linecorp.moments.util.MyLog;
import com.linecorp.moments.util.SpriteImageCache;
import com.linecorp.moments.util.SpriteImageHandler;
import com.linecorp.moments.util.UIHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;

public class RoundImageView extends ImageView {

    /**
     * Circular bitmap built from fDrawable, reused on every draw until the displayed drawable
     * changes.
     */
    private Bitmap fBuffer;
    /**
     * Drawable that fBuffer was built from, compared by identity in onDraw.
     */
    private Drawable fDrawable;
    
    /**
     * Fallback shown at init, whenever setImageDrawable receives null, and when setUrl gets a
     * blank URL.
     */
    private Drawable fLoadingImageResource = null;

    /**
     * Border inset in dp subtracted from the circle radius; -1 means no inset, so the circle
     * touches the square's edges.
     */
    private int fBorderDp = -1;
    
    /**
     * Color painted over the circle with SRC_ATOP; 0 turns tinting off.
     */
    private int fTintColor;

    /**
     * URI of the latest animated-thumbnail request; load callbacks for any other URI are ignored.
     */
    private String fImageUri;
    /**
     * Frame source for play, null until a load callback builds or finds one.
     */
    private SpriteImageHandler fSpriteImageHandler;

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);  
        init(attrs);
    }

    /**
     * Styleable index 1 is read as the tint color and index 0 as the fallback drawable; without
     * attributes the tint is 0 and the fallback is profile_img_default, fetched with the
     * theme-aware overload on Lollipop and later.
     */
    @SuppressLint("NewApi")
    private void init(AttributeSet attrs) {
        TypedArray ta = null;
        if (attrs != null) {
            ta = getContext().obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        }

        if (ta != null && ta.hasValue(1)) {
            fTintColor = ta.getColor(1, 0xCCCCCC);
        } else {
            fTintColor = 0;
        }

        
        if (ta != null && ta.hasValue(0)) {
            fLoadingImageResource = ta.getDrawable(0);
        } else {
          	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
        		fLoadingImageResource = getResources().getDrawable(R.drawable.profile_img_default, getContext().getTheme());
        	}else {
        		fLoadingImageResource = getResources().getDrawable(R.drawable.profile_img_default);
        	}
        }

        setImageDrawable(fLoadingImageResource);
        
        // Recycled only after both attributes have been read.
        if (ta != null) {
            ta.recycle();
        }
    }

    public int getTintColor() {
        return fTintColor;
    }

    /**
     * Takes effect only when the circular bitmap is next rebuilt, since onDraw reuses fBuffer
     * while the drawable is unchanged.
     */
    public void setTintColor(int tintColor) {
        fTintColor = tintColor;
    }


    /**
     * Changes the fallback used by later null or blank inputs but does not replace the image
     * currently shown.
     */
    @SuppressLint("NewApi")
    public void setLoadingImageResource(int loadingImage) {
      	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
    		fLoadingImageResource = getResources().getDrawable(loadingImage, getContext().getTheme());
    	}else {
    		fLoadingImageResource = getResources().getDrawable(loadingImage);
    	}   		
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        // With no drawable the cached bitmap is released so a later drawable forces a rebuild.
        if (drawable == null) {
            fDrawable = null;
            if (fBuffer != null) fBuffer.recycle();
            fBuffer = null;
              
            super.onDraw(canvas);
        } else {            
            // Picks the largest centered square: a 200x120 view gives x = 40, y = 0 and a side of
            // 120.
            int width = getWidth();
            int height = getHeight();
            int x = 0, y = 0;
            if (width > height) {
                x = (width - height) / 2;
                width = height;
            } else {
                y = (height - width) / 2;
                height = width;
            }
            // Before layout the size is zero and nothing is drawn.
            if (width == 0 || height == 0)
                return;
            
            if (fBuffer == null || fDrawable != drawable) {
                fDrawable = drawable;
                fBuffer = getRoundedCroppedBitmap(drawable, width);
            }
            
            if (fBuffer != null) {
                // Scales the cached bitmap to the current square, which differs from its build
                // size if the view was resized while the drawable stayed the same.
                Bitmap fill = Bitmap.createScaledBitmap(fBuffer, width, height, false);
                canvas.drawBitmap(fill, x, y, null);
            } else {
                // Reached when getRoundedCroppedBitmap returned null for a BitmapDrawable without
                // a bitmap.
                super.onDraw(canvas);
            }
        }
    }

    /**
     * A BitmapDrawable's whole bitmap is stretched into a minimumDimension square; any other
     * drawable is first rendered into a square bitmap of that size. An opaque circle is drawn, and
     * SRC_IN then keeps source pixels only where the circle is, leaving the corners transparent.
     */
    public Bitmap getRoundedCroppedBitmap(Drawable drawable, int minimumDimension) {
        Bitmap bitmap = null;
        Rect rect = null;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap == null) 
            	return null;
            rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            bitmap = Bitmap.createBitmap(minimumDimension, minimumDimension, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            rect = new Rect(0, 0, minimumDimension, minimumDimension);
            drawable.setBounds(rect);
            drawable.draw(canvas);
        }

        RectF rectF = new RectF(0, 0, minimumDimension, minimumDimension);
        Bitmap output = Bitmap.createBitmap(minimumDimension, minimumDimension, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFFBAB399);
        // The radius is half the side, minus the border in pixels when set: a side of 100 with a 4
        // px border gives 46. The center is shifted down half a pixel.
        canvas.drawCircle(minimumDimension / 2f, minimumDimension / 2f + 0.5f,
                fBorderDp == -1 ? minimumDimension / 2f : minimumDimension / 2f - UIHelper.dp2px(fBorderDp), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rectF, paint);

        // SRC_ATOP paints the tint only over pixels already inside the circle, so the corners stay
        // transparent.
        if (fTintColor != 0) {
            paint.reset();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            paint.setColor(fTintColor);
            // Reuses rect as the tint area, sized to the view's measured bounds.
            rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
            canvas.drawRect(rect, paint);
        }
        return output;
    }

    /**
     * Like the tint, applies only when the circular bitmap is next rebuilt.
     */
    public void setBorder(int borderDp) {
        fBorderDp = borderDp;
    }

	@Override
	public void setImageDrawable(Drawable drawable) {
		if(drawable == null) {
			super.setImageDrawable(fLoadingImageResource);
		}else
			super.setImageDrawable(drawable);
	}
    
    
    /**
     * A null or whitespace-only URL cancels any pending load for this view and shows the fallback.
     */
    public void setUrl(String url, DisplayImageOptions displayImageOptions) {
        if (url != null && url.trim().length() != 0) {
        	ImageLoader.getInstance().displayImage(url, this, displayImageOptions);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(this);
            setImageDrawable(fLoadingImageResource);
        }  
    }
    
    /**
     * In the blank case the listener is still told of completion, with a null bitmap, so callers
     * get one callback either way.
     */
    public void setUrl(String url, DisplayImageOptions displayImageOptions, ImageLoadingListener otherListener) {
    	
        if ( url != null && url.trim().length() != 0) {
        	ImageLoader.getInstance().displayImage(url, this, displayImageOptions, otherListener);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(this);
            setImageDrawable(fLoadingImageResource);
            if (otherListener != null) otherListener.onLoadingComplete(url, this, null);
        }
    }
    
    public void setAnimatedThumbnailUrl(String imageUri) {
    	setAnimatedThumbnailUrl(imageUri, null);
    }

    /**
     * Asking again for the current non-null URI returns at once with no reload and no callback. A
     * null URI cancels the load, clears the image and reports completion with a null bitmap.
     */
    public void setAnimatedThumbnailUrl(String imageUri, final ImageLoadingListener thumbnailDownloadListener) {
        if (imageUri != null && imageUri.equals(fImageUri)) return;

        fImageUri = imageUri;
        if (fImageUri == null) {
            ImageLoader.getInstance().cancelDisplayTask(this);
            setImageBitmap(null);
            if (thumbnailDownloadListener != null) thumbnailDownloadListener.onLoadingComplete(imageUri, this, null);
        } else {
            loadImage(imageUri, thumbnailDownloadListener);
        }
    }

    private void loadImage(final String imageUri, final ImageLoadingListener thumbnailDownloadListener) {
        // Disk caching is needed because the callback reads the cached file to build the sprite
        // handler; the "sprite" extra is passed to the downloader, and scaling is off so the sheet
        // keeps its full size.
        DisplayImageOptions spriteOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.color.transparent)
            .showImageOnFail(R.color.transparent)
            .showImageOnLoading(R.color.transparent)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .extraForDownloader("sprite")
            .imageScaleType(ImageScaleType.NONE)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build();
        
        // Cancels the previous request on this view before starting the new one.
        ImageLoader.getInstance().cancelDisplayTask(this);
        ImageLoader.getInstance().displayImage(imageUri, this, spriteOptions, new SimpleImageLoadingListener() {
            @Override public void onLoadingComplete(String oldImageUri, View view, Bitmap loadedImage) {
                // Drops the result if another URI was requested, or clear was called, while this
                // one loaded.
                if (!oldImageUri.equals(fImageUri)) return;
                setImageBitmap(loadedImage);

                // The handler is looked up by URI in the shared cache, otherwise built from the
                // disk-cached file and stored there for reuse.
                SpriteImageCache spriteImageCache = SpriteImageCache.getInstance();
                fSpriteImageHandler = spriteImageCache.get(oldImageUri);

                if (fSpriteImageHandler == null) {
                    File file = ImageLoader.getInstance().getDiskCache().get(oldImageUri);
                    // With no cached file, or on an IOException below, the method returns without
                    // notifying the listener.
                    if (file == null) {
                        MyLog.d("fSpriteImageHandler cache is null");
                        return;
                    }
                    try {
                        fSpriteImageHandler = new SpriteImageHandler(file);
                        spriteImageCache.put(oldImageUri, fSpriteImageHandler);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                // The listener is called only once a sprite handler is available.
                if (thumbnailDownloadListener != null) {
                    thumbnailDownloadListener.onLoadingComplete(oldImageUri, view, loadedImage);
                }
            }
        });
    }
    
    /**
     * Each call advances one frame; the caller drives the timing. A negative index leaves the
     * current image unchanged.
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
     * Does not cancel a running load, but its callback is then ignored because its URI no longer
     * matches; the next request for the same URI loads again.
     */
    public void clear() {
        fSpriteImageHandler = null;
        fImageUri = null;
    }
}
