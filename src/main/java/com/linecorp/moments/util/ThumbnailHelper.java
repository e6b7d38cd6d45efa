/*
 * Loads thumbnails and fades views. Three option sets built at class load configure Universal
 * Image Loader. Content thumbnails turn a hash into a URL under MomentsConfig.OBS_DOWNLOAD_URL
 * with a fixed 360x640 suffix and go to the ImageLoader singleton. User thumbnails go through
 * RoundImageView, which prefers an animated thumbnail hash over a plain image URL. The fade
 * methods start a ValueAnimator at once and return it so callers can cancel it.
 */
package com.linecorp.moments.util;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.linecorp.moments.R;
import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.common.widget.RoundImageView;
import com.naver.maroon.feature.Feature;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import jp.naver.common.android.notice.commons.StringUtils;

public class ThumbnailHelper {

	/**
	 * Public and non-final, but assigned only by the static blocks below. The content options show
	 * a transparent color while loading, for an empty URI and on failure. They also honor EXIF
	 * orientation, cache in memory and on disk, and fade in over 300 ms.
	 */
	public static DisplayImageOptions DEFAULT_CONTENT_IMAGE_OPTIONS;
	public static DisplayImageOptions END_IMAGE_OPTIONS;
	public static DisplayImageOptions DEFAULT_USER_IMAGE_OPTIONS;

	static {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.resetViewBeforeLoading(true);
		builder.showImageOnLoading(R.color.transparent);
		builder.showImageForEmptyUri(R.color.transparent);
		builder.showImageOnFail(R.color.transparent);
		builder.considerExifParams(true);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.displayer(new FadeInBitmapDisplayer(300));
		DEFAULT_CONTENT_IMAGE_OPTIONS = builder.build();
	}

	static {
		// Same as the content options, but without the fade displayer.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.resetViewBeforeLoading(true);
		builder.showImageOnLoading(R.color.transparent);
		builder.showImageForEmptyUri(R.color.transparent);
		builder.showImageOnFail(R.color.transparent);
		builder.considerExifParams(true);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		END_IMAGE_OPTIONS = builder.build();
	}

	static {
		// Sets no placeholder or failure images, unlike the other two option sets.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.resetViewBeforeLoading(true);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.displayer(new FadeInBitmapDisplayer(300));
		DEFAULT_USER_IMAGE_OPTIONS = builder.build();
	}
	
	public static String getThumbnailUrl(Feature feature) {
		return getThumbnailUrl(FeatureHelper.getObsVideoHash(feature));
	}

	/**
	 * Hash abc gives OBS_DOWNLOAD_URL + abc/c.360x640; the floats are cast to int, so no decimals
	 * appear.
	 */
	private static String getThumbnailUrl(String hash) {
		if (hash == null) {
			return null;
		}

		float widthRatio = 360;
		float heightRatio = 640;

		return MomentsConfig.OBS_DOWNLOAD_URL + hash + "/c." + (int)widthRatio + "x" + (int)heightRatio;
	}

	/**
	 * Takes a hash, not a URL; an empty hash or a null view does nothing.
	 */
	public static void showContentThumbnail(String key, ImageView imageView) {
		if (StringUtils.isEmpty(key)) {
			return;
		}

		if (imageView == null) {
			return;
		}

		String url = getThumbnailUrl(key);
		ImageLoader.getInstance().displayImage(url, imageView, DEFAULT_CONTENT_IMAGE_OPTIONS);
	}

	/**
	 * Passes the feature's video hash to the private overload, which returns early on an empty
	 * hash or a null view.
	 */
	public static void showContentThumbnail(Feature feature, ImageView imageView, ImageLoadingListener listener) {
		showContentThumbnail(FeatureHelper.getObsVideoHash(feature), imageView, listener);
	}

	private static void showContentThumbnail(String key, ImageView imageView, ImageLoadingListener listener) {
		if (StringUtils.isEmpty(key)) {
			return;
		}

		if (imageView == null) {
			return;
		}

		String url = getThumbnailUrl(key);
		ImageLoader.getInstance().displayImage(url, imageView, DEFAULT_CONTENT_IMAGE_OPTIONS, listener);
	}

	/**
	 * The view is dereferenced directly, so it must not be null.
	 */
	public static void showUserThumbnail(String url, RoundImageView roundImageView) {
		roundImageView.setBorder(Color.WHITE);
		roundImageView.setUrl(url, DEFAULT_USER_IMAGE_OPTIONS);
	}

	public static void showUserThumbnail(String url, RoundImageView roundImageView,
			ImageLoadingListener listener) {
		roundImageView.setBorder(Color.WHITE);
		roundImageView.setUrl(url, DEFAULT_USER_IMAGE_OPTIONS, listener);
	}

	public static void showUserThumbnail(User user, RoundImageView roundImageView) {
		showUserThumbnail(user, roundImageView, null);
	}

	/**
	 * A null user does nothing. A non-blank thumbnail hash loads an animated thumbnail from
	 * OBS_DOWNLOAD_URL plus the hash, with no size suffix. Otherwise the view is cleared and the
	 * user's image URL is loaded with the user options.
	 */
	public static void showUserThumbnail(User user, RoundImageView roundImageView, ImageLoadingListener listener) {
		if (user != null) {
			String thumbnailHash = user.getThumbnailHash();
			if (StringUtils.isNotBlank(thumbnailHash)) {
				roundImageView.setBorder(Color.WHITE);
				roundImageView.setAnimatedThumbnailUrl(MomentsConfig.OBS_DOWNLOAD_URL + thumbnailHash, listener);
			} else {
				roundImageView.clear();
				showUserThumbnail(user.getImageUrl(), roundImageView, listener);
			}
		}
	}

	public static ValueAnimator fadeOut(final View view) {
		// Defaults to 700 ms with no callback.
		return fadeOut(view, 700);
	}

	public static ValueAnimator fadeOut(final View view, final long ms) {
		return fadeOut(view, ms, null);
	}

	/**
	 * Fades alpha from 1 to 0 with acceleration. The listener acts only on the final value 0, so
	 * if the animation is cancelled first, the view stays partly transparent and the runnable
	 * never runs.
	 */
	public static ValueAnimator fadeOut(final View view, final long ms, final Runnable runnable) {
		ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
		animator.setDuration(ms);
		animator.setInterpolator(new AccelerateInterpolator(1));
		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				final Float value = (Float)animation.getAnimatedValue();
				view.setAlpha(value);
				if (value <= 0f) {
					// Alpha goes back to 1 so a later show is opaque, while INVISIBLE keeps the
					// view hidden but keeps its layout space.
					view.setAlpha(1f);
					view.setVisibility(View.INVISIBLE);
					if (runnable != null) {
						runnable.run();
					}
				}
			}
		});
		animator.start();
		return animator;
	}

	public static ValueAnimator fadeIn(final View view) {
		return fadeIn(view, 700);
	}

	public static ValueAnimator fadeIn(final View view, final long ms) {
		return fadeIn(view, ms, null);
	}

	public static ValueAnimator fadeIn(final View view, final long ms, final Runnable runnable) {
		// The view is made visible at alpha 0 before the animation starts, so it does not show at
		// its old alpha before the first update.
		view.setVisibility(View.VISIBLE);
		view.setAlpha(0f);
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(ms);
		animator.setInterpolator(new DecelerateInterpolator(1));
		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				final Float value = (Float)animation.getAnimatedValue();
				view.setAlpha(value);
				// The runnable runs when the final value 1 arrives.
				if (value >= 1f) {
					if (runnable != null) {
						runnable.run();
					}
				}
			}
		});
		animator.start();
		return animator;
	}
}
