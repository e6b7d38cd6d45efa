/*
 * Describes one file upload to the OBS upload URLs: target URL, request headers, content type,
 * progress listener and the data as an InputStream with its length. Callers go through
 * FileUploadBuilder, which opens the stream and picks a file name in its constructor. On build()
 * it derives the URL from the type's base URL plus that name. It derives the headers from a Base64
 * JSON parameter block and the current AccountHelper state. The resulting ObsUpload only exposes
 * getters and is handed to ObsUploadBaseHelper.execute.
 */
package com.linecorp.moments.api.upload;

import android.util.Base64;

import com.google.gson.Gson;
import com.elvivan.avf.util.AsyncProgressListener;
import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.MyLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import jp.naver.common.android.notice.commons.StringUtils;

public class ObsUpload {

    private String fUrl;
    private Map<String, String> fHeader;
    private String fContentType;
    private AsyncProgressListener fFileUploadListener;
    /**
     * The stream is opened by the builder's constructor, not at send time; an InputStream can be
     * consumed once, so each ObsUpload feeds one request.
     */
    private final InputStream fInputStream;
    private final long fFileLength;

    /**
     * The data source and FileType are fixed in the constructor; the listener and scene time are
     * optional and must be set before build() to reach the ObsUpload.
     */
    public static class FileUploadBuilder {
        /**
         * Every generated file name starts with this prefix.
         */
        private final String fPrefix = "a_";
        private File fFile;
        private FileType fType;
        private String fName;
        private AsyncProgressListener fFileUploadListener;
        private final InputStream fInputStream;
        private final long fFileLength;
        private String fSceneTime;

        public FileUploadBuilder(File file, FileType type) {
            this.fFile = file;
            // fFile must be assigned first, because toInputStream reads it; a missing file logs
            // the error and leaves the stream null.
            this.fInputStream = toInputStream();
            // File.length() gives 0 for a file that does not exist, so a missing file yields a
            // null stream and a zero length.
            this.fFileLength = file.length();
            this.fType = type;
            // Runs after fType is set so the name gets the type's extension.
            this.fName = createFileName();
        }

        /**
         * fFile stays null here, so only the in-memory array is sent and its byte count is the
         * length.
         */
        public FileUploadBuilder(byte[] data, FileType type) {
            this.fInputStream = new ByteArrayInputStream(data);;
            this.fFileLength = data.length;
            this.fType = type;
            this.fName = createFileName();
        }

        /**
         * Returns null when no file was given or the file cannot be opened; each call opens a new
         * stream.
         */
        public InputStream toInputStream() {
            FileInputStream fis = null;

            if (fFile != null)
                try {
                    fis = new FileInputStream(fFile);
                } catch (FileNotFoundException e) {
                    MyLog.e(e);
                }

            return fis;
        }

        public FileUploadBuilder setSceneTime(String time) {
            this.fSceneTime = time;
            return this;
        }

        public FileUploadBuilder setFileUploadListener(AsyncProgressListener fileUploadListener) {
            this.fFileUploadListener = fileUploadListener;
            return this;
        }

        /**
         * URL and headers are computed at this moment, so account state and scene time are read
         * now, not when the builder was created.
         */
        public ObsUpload build() {
            String url = buildUrl();
            Map<String, String> header = bulidHeader();
            return new ObsUpload(this, url, header);
        }

        /**
         * The type's base upload URL with the generated name appended, for example the video URL
         * followed by a_42_1234.mp4.
         */
        private String buildUrl() {
            return fType.fUrl + fName;
        }

        /**
         * Builds the header map sent with the upload, or returns null when the parameter block
         * could not be encoded.
         */
        private Map<String, String> bulidHeader() {
            Map<String, String> map;
            String obsParams = getObsParams();
            // getObsParams returns null only when the UTF-8 encoding throws; then no headers at
            // all are built.
            if (obsParams == null) {
                map = null;
            } else {
                map = new HashMap<String, String>();
                map.put("x-obs-params", obsParams);

                // Video uploads keep the connection open; image and file uploads ask the server to
                // close it after the request.
                if ( fType != FileType.video )
                    map.put("Connection", "close");

                if (StringUtils.isNotBlank(fSceneTime)) {
                    map.put("scenetime", fSceneTime);
                }
                // The access token is added only for a logged-in account, while the temporary
                // token below is added whenever it is non-blank, so both can be sent together.
                if (AccountHelper.isLogin()) {
                    map.put("X-Mom-AccessToken", AccountHelper.getAuthKey());
                }

                if (StringUtils.isNotBlank(AccountHelper.getTempAuthKey())) {
                    map.put("X-Mom-T-Token", AccountHelper.getTempAuthKey());
                }
            }

            return map;
        }

        /**
         * Encodes the JSON parameter block as Base64 for use as a header value.
         */
        private String getObsParams() {
            // Base64
            String str = buildObsParams();
            String encodeStr = null;
            try {
                // NO_WRAP keeps the Base64 text on one line, since a line break inside a header
                // value would split the header.
                encodeStr = Base64.encodeToString(str.getBytes("utf-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                MyLog.e(e);
            }
            return encodeStr;
        }

        /**
         * Produces JSON with keys ver, name and type, where type is the enum constant name such as
         * image or video; HashMap gives no fixed key order.
         */
        private String buildObsParams() {
            Map<String, String> map = new HashMap<String, String>();
            map.put("ver", "2.0");
            map.put("name", fName);
            map.put("type", fType.name());
            return new Gson().toJson(map);
        }

        /**
         * The first eight characters of a random UUID string, all hex digits because the first
         * dash comes after them.
         */
        private String createRandomUserId() {
            return UUID.randomUUID().toString().substring(0, 8);
        }

        /**
         * Builds a name from the prefix, a user id, the current time in milliseconds and the
         * type's extension, falling back to .tmp when fType is null.
         */
        private String createFileName() {
            String userId;
            // The real user id is used only when the account is logged in and has a non-blank id;
            // otherwise a random id stands in.
            if (!AccountHelper.isLogin() || !StringUtils.isNotBlank(AccountHelper.getUserId())) {
                userId = createRandomUserId();
            } else {
                userId = AccountHelper.getUserId();
            }

            // Locale.US keeps the formatting fixed; for example, user 42 at time 1234 uploading an
            // image gives a_42_1234.jpg, and a logged-out video upload gives something like
            // a_1b2c3d4e_1234.mp4.
            return String.format(Locale.US, "%s%s_%s%s", fPrefix, userId,
                    Long.toString(System.currentTimeMillis()), fType != null ? fType.fFormat : ".tmp");
        }
    }

    /**
     * Each upload type pairs a content type, a file extension for the generated name and the base
     * URL the upload is sent to.
     */
    public static enum FileType {
        image("image/jpeg", ".jpg", MomentsConfig.OBS_PROFILE_UPLOAD_URL),
        video("video/mp4", ".mp4", MomentsConfig.OBS_VIDEO_UPLOAD_URL),
        file("text/html", ".tmp", MomentsConfig.OBS_THUMBNAIL_UPLOAD_URL);

        String fContentType;
        String fFormat;
        String fUrl;

        FileType(String contentType, String format, String url) {
            this.fContentType = contentType;
            this.fFormat = format;
            this.fUrl = url;
        }
    }

    /**
     * Private, so an ObsUpload can only come from FileUploadBuilder.build, which supplies the URL
     * and headers it derived; the content type comes from the builder's FileType.
     */
    private ObsUpload(FileUploadBuilder builder, String url, Map<String, String> header) {
        this.fUrl = url;
        this.fHeader = header;
        this.fContentType = builder.fType.fContentType;
        this.fFileUploadListener = builder.fFileUploadListener;
        fInputStream = builder.fInputStream;
        fFileLength = builder.fFileLength;
    }

    public String getUrl() {
        return fUrl;
    }

    public Map<String, String> getHeader() {
        return fHeader;
    }

    public String getContentType() {
        return fContentType;
    }

    public AsyncProgressListener getFileUploadListener() {
        return fFileUploadListener;
    }

    public InputStream getInputStream() {
        return fInputStream;
    }

    public long getFileLength() {
        return fFileLength;
    }

    /**
     * Renders the upload's fields as JSON through Gson.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
