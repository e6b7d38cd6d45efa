/*
 * Entry points that pair a file or byte array with an upload FileType. Each one attaches the
 * caller's progress listener, builds the ObsUpload and passes it to execute in the base class.
 * Video and thumbnail uploads return the queued Request, or null when offline. The two profile
 * uploads discard it, so their outcome can only reach callers through the listener or the request
 * itself.
 */
package com.linecorp.moments.api.upload;

import com.android.volley.Request;
import com.elvivan.avf.util.AsyncProgressListener;

import java.io.File;

public class ObsUploadHelper extends ObsUploadBaseHelper {

    public static Request<Object> uploadVideo(File videoFile, AsyncProgressListener fileUploadListener) {
        ObsUpload.FileUploadBuilder fileUploadBuilder = new ObsUpload.FileUploadBuilder(videoFile,
                ObsUpload.FileType.video);
        fileUploadBuilder.setFileUploadListener(fileUploadListener);
        // Sets a non-blank scene time of "0", so video uploads always carry a scenetime header
        // with that value.
        fileUploadBuilder.setSceneTime("0");
        return execute(fileUploadBuilder.build());
    }

    /**
     * Thumbnails use FileType.file, so they get the .tmp extension, the text/html content type and
     * the thumbnail upload URL.
     */
    public static Request<Object> uploadThumbnail(File thumbnailFile, AsyncProgressListener fileUploadListener) {
        ObsUpload.FileUploadBuilder fileUploadBuilder = new ObsUpload.FileUploadBuilder(thumbnailFile,
                ObsUpload.FileType.file);
        fileUploadBuilder.setFileUploadListener(fileUploadListener);
        return execute(fileUploadBuilder.build());
    }

    /**
     * Profile images use FileType.image with the .jpg extension and the profile upload URL; the
     * returned Request is dropped, so it cannot be cancelled from here.
     */
    public static void uploadProfile(File file, AsyncProgressListener fileUploadListener) {
        ObsUpload.FileUploadBuilder fileUploadBuilder = new ObsUpload.FileUploadBuilder(file, ObsUpload.FileType.image);
        fileUploadBuilder.setFileUploadListener(fileUploadListener);
        execute(fileUploadBuilder.build());
    }

    /**
     * Same as the file variant but streams the given bytes, so there is no file to open and the
     * length is the array's size.
     */
    public static void uploadProfile(byte[] data, AsyncProgressListener fileUploadListener) {
        ObsUpload.FileUploadBuilder fileUploadBuilder = new ObsUpload.FileUploadBuilder(data, ObsUpload.FileType.image);
        fileUploadBuilder.setFileUploadListener(fileUploadListener);
        execute(fileUploadBuilder.build());
    }

}
