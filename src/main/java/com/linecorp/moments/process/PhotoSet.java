/*
 * Collects photos taken close together into one group, tracks the earliest capture time appended,
 * and renders the group into a thumbnail file named by the group's id under Scanner.SCAN_DIR.
 * Scanner calls append for each photo and uses compareWithEndTime and size to decide when a group
 * ends. It copies the group with the copy constructor before reusing the original through clear
 * and setId, then calls buildThumbnail on each copy. buildThumbnail decodes every photo at reduced
 * size through the image loader, passes them as frames to AVFThumbnailTranscoder, and keeps the
 * first decoded frame as the preview bitmap.
 */
package com.linecorp.moments.process;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.elvivan.avf.AVFThumbnailTranscoder;
import com.linecorp.moments.util.SpriteImageHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoSet implements Serializable {

    private List<Photo> fPhotos = new ArrayList<Photo>();
    /**
     * Despite the name, this holds the earliest sessionTime appended so far, and Long.MIN_VALUE
     * while the group is empty.
     */
    private long fLastTime;
    private long fId;
    private String fImagePath;
    /**
     * Set to the first decoded frame in buildThumbnail and shown as the notification picture;
     * because it is transient it is null after deserialization.
     */
    private transient Bitmap fBitmap;

    public PhotoSet(long id) {
        fLastTime = Long.MIN_VALUE;
        fId = id;
    }

    /**
     * Copies the photo list into this object's own ArrayList, so a later clear on the source
     * leaves this copy intact; the Photo objects and the bitmap are shared.
     */
    public PhotoSet(PhotoSet set) {
        fId = set.fId;
        fPhotos.addAll(set.fPhotos);
        fLastTime = set.fLastTime;
        this.fImagePath = set.fImagePath;
        fBitmap = set.fBitmap;
    }

    /**
     * The first photo sets the time outright, because fLastTime starts at Long.MIN_VALUE and
     * Math.min would keep that value forever.
     */
    public void append(String path, long sessionTime, int width, int height) {
        fPhotos.add(new Photo(path, width, height));

        if (fPhotos.size() == 1) {
            fLastTime = sessionTime;
        } else {
            fLastTime = Math.min(fLastTime, sessionTime);
        }
    }

    /**
     * Measures distance from the earliest photo in the group. An empty group returns
     * Long.MAX_VALUE, so it never counts as close. Example: earliest 88000, sessionTime 70000
     * gives 18000.
     */
    public long compareWithEndTime(long sessionTime) {
        return fPhotos.isEmpty() ? Long.MAX_VALUE : Math.abs(fLastTime - sessionTime);
    }

    public int size() {
        return fPhotos.size();
    }

    public void clear() {
        fImagePath = null;
        fId = 0;
        fPhotos.clear();
        fLastTime = Long.MIN_VALUE;
    }

    /**
     * Returns 0 when a valid file for this id already exists. Returns -1 when a photo fails to
     * decode or the transcoder throws; a throw also deletes the partial file. Returns 1 when a new
     * file was written. The image path is set before the check, so it is filled in every case.
     */
    public int buildThumbnail() {
        File file = new File(Scanner.SCAN_DIR, String.valueOf(fId));
        this.fImagePath = file.getAbsolutePath();
        if (file.exists() && SpriteImageHandler.isValid(file)) {
            return 0;
        }

        AVFThumbnailTranscoder.Options options = new AVFThumbnailTranscoder.Options();
        options.setFrameCount(fPhotos.size());
        options.setMatrix(null);
        options.setDestWidth(720);
        options.setDestHeight(1280);
        options.setPlayTerm(1);

        AVFThumbnailTranscoder transcoder = null;
        try {
            transcoder = new AVFThumbnailTranscoder(file, 720, 1280, options);
            for (int i = 0; i < fPhotos.size(); i++) {
                Photo photo = fPhotos.get(i);
                Bitmap bitmap = getBitmap(photo);
                if (bitmap == null) {
                    return -1;
                }

                if (fBitmap == null) {
                    fBitmap = bitmap;
                }

                // Frame i is offered at time i * 100, so the third photo lands at 200.
                transcoder.offerFrame(i * 100, i, bitmap);
            }
            transcoder.save();
        } catch (Throwable e) {
            if (transcoder != null) {
                transcoder.close();
            }
            file.delete();
            e.printStackTrace();
            return -1;
        } finally {
            if (transcoder != null) {
                transcoder.close();
            }
        }

        return 1;
    }

    public String getImagePath() {
        return fImagePath;
    }

    /**
     * Picks a power-of-two inSampleSize that brings half the sum of width and height below 720 +
     * 1280 = 2000. Example: a 3000x4000 photo gives harf 3500; 3500 >= 2000 doubles the size to 2,
     * then 1750 stops the loop, so the image decodes at half size. EXIF orientation is considered,
     * and memory and disk caching are off.
     */
    private Bitmap getBitmap(Photo photo) {
        int inSampleSize = 1;

        int width = photo.getWidth();
        int height = photo.getHeight();

        int maxWidth = 720;
        int maxHeight = 1280;

        if (width + height > maxWidth + maxHeight) {
            int harf = (width + height) / 2;
            while (((harf / inSampleSize)) >= (maxWidth + maxHeight)) {
                inSampleSize *= 2;
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(false);
        builder.considerExifParams(true);
        builder.cacheOnDisk(false);
        builder.decodingOptions(options);
        return ImageLoader.getInstance().loadImageSync(Uri.fromFile(new File(photo.getPath())).toString(), builder.build());
    }

    public long getId() {
        return fId;
    }

    public void setId(long id) {
        this.fId = id;
    }

    public Bitmap getBitmap() {
        return fBitmap;
    }
}
