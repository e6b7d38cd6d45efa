/*
 * Static readers over a Feature's property map: video and thumbnail download URLs built from
 * stored hashes, like and comment counts, the author, the numeric id and a share link. getVideoUri
 * also checks the saved video quality preference, and getShareUrl relies on getAuthor.
 */
package com.linecorp.moments.util;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.moments.model.Author;
import com.naver.maroon.feature.Feature;
import com.naver.maroon.util.JsonHelper;

public class FeatureHelper {
    public static Uri getVideoUri(Feature feature) {
        Uri uri = null;
        String hash = feature.getString("video_obs_hash", null);

        if (hash != null) {
            // With quality HIGH the URL is the download base plus the hash. Any other stored value
            // appends /mp4, so hash abc gives base + abc/mp4. A missing hash yields null.
            int setValue = PreferenceHelper.getSharedPreference(Constants.PROPERTY_VIDEO_QUALITY, Constants.VIDEO_QUALITY_DEFAULT);
            if (setValue == Constants.VIDEO_QUALITY_HIGH) {
                uri = Uri.parse(MomentsConfig.OBS_DOWNLOAD_URL + hash);
            } else {
                uri = Uri.parse(MomentsConfig.OBS_DOWNLOAD_URL + hash + "/mp4");
            }
        }

        return uri;
    }

    public static String getObsVideoHash(Feature feature) {
        return feature.getString("video_obs_hash", null);
    }

    public static long getLikeCount(Feature feature) {
        return feature.getLong("likeCount", 0);
    }

    public static long getCommentCount(Feature feature) {
        return feature.getLong("commentCount", 0);
    }

    public static String getAnimatedThumbnailURL(Feature feature) {
        String hash = feature.getString("thumbnail_obs_hash", null);
        return  hash != null
                ? MomentsConfig.OBS_DOWNLOAD_URL + hash
                : null;
    }

    public static Author getAuthor(Feature feature) {
        Object authorObj = null;

        // The author may be stored as a raw JsonObject, which is converted to Author here, or
        // already as an Author. Any other type, a missing value or a null feature gives null.
        if (feature != null && feature.getObject("author", null) != null) {
            authorObj = feature.getObject("author", null);

            if (authorObj instanceof JsonObject) {
                authorObj = JsonHelper.fromJson(
                                    (JsonObject) authorObj,
                                    Author.class,
                                    ClassLoader.getSystemClassLoader());
            } else if (!(authorObj instanceof Author)) {
                authorObj = null;
            }
        }

        return (Author) authorObj;
    }

    public static long getFeatureId(Feature feature) {
        String featureId = feature.getString("featureId", null);
        // The id is stored as a string and a missing one means 0. A non-numeric string makes
        // parseLong throw NumberFormatException.
        return featureId == null ? 0L : Long.parseLong(featureId);
    }

    public static String getShareUrl(Feature feature) {
        Author owner = getAuthor(feature);

        // The link has the form WEB_DOMAIN/authorId/featureId, with the author id taken from
        // getAuthor's result.
        StringBuffer buf = new StringBuffer();

        buf.append(MomentsConfig.WEB_DOMAIN)
                .append('/').append(owner.getId())
                .append('/').append(feature.getId());

        return buf.toString();
    }
}
