/*
 * Holds a user's profile, account, location, penalty and counter data in mostly boxed fields, so
 * any value the source leaves out stays null. Two boolean helpers turn the Integer flags notiOp
 * and exposeMap into yes/no answers with their own null rules, and getDisplayName substitutes a
 * localized placeholder for a blank name. setFromUserInfo refreshes the shown fields and counters
 * from another User, but only when both carry the same userId.
 */
package com.linecorp.moments.model;

import com.linecorp.moments.R;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.UIHelper;

import java.io.Serializable;

import jp.naver.common.android.notice.commons.StringUtils;

public class User implements Serializable{
	/**
	 * The numeric userId is the key setFromUserInfo compares; id is a separate string identifier.
	 */
	private Long userId;
	private String id;
	private String deviceId;
	private String accountId;
	private String pushId;
	private String displayName;
	private String imageUrl;
	private String thumbnailHash;
	private String countryCode;
	private String languageCode;
	private String agreementVersion;
	/**
	 * Boxed, so both stay null when no location was given.
	 */
	private Double longitude;
	private Double latitude;
	/**
	 * Defaults to "Android" and has only a getter, so nothing in this class changes it after
	 * construction.
	 */
	private String platform = "Android";
	private Long point;
	private String penaltyType;
	private Long penaltyDuration;
	private String contentLocation;
	private Long registerTime;
	private Integer feedCount;
	private Long viewCount;
	private Integer giveLikeCount;
	private Integer followerCount;
	private Integer followingCount;
	private String todayBio;
	/**
	 * block and exposeMap are Integer flags; only exposeMap has a boolean reading, through
	 * isExposeMap.
	 */
	private Integer block;
	private Integer exposeMap;
	/**
	 * alreadyFollowing and notiOp are protected, unlike the other fields, so subclasses can read
	 * or write them directly.
	 */
	protected Integer alreadyFollowing;
	protected Integer notiOp;

	private AccountHelper.AccountProvider accountProvider;



	public AccountHelper.AccountProvider getAccountProvider() {
		return this.accountProvider;
	}

	public void setAccountProvider(AccountHelper.AccountProvider accountProvider) {
		this.accountProvider = accountProvider;
	}

	public String getDisplayName() {
		// The placeholder comes through the static UIHelper.CONTEXT, so that context must be set
		// before a blank name is read.
		return StringUtils.isNotBlank(displayName) ? displayName : UIHelper.CONTEXT.getString(R.string.rpt_noname);
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getThumbnailHash() {
		return thumbnailHash;
	}

	public void setThumbnailHash(String thumbnailHash) {
		this.thumbnailHash = thumbnailHash;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public String getAgreementVersion() {
		return agreementVersion;
	}

	public void setAgreementVersion(String agreementVersion) {
		this.agreementVersion = agreementVersion;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public String getContentLocation() {
		return contentLocation;
	}

	public void setContentLocation(String contentLocation) {
		this.contentLocation = contentLocation;
	}

	public Integer getExposeMap() {
		return exposeMap;
	}

	public void setExposeMap(Integer exposeMap) {
		this.exposeMap = exposeMap;
	}

	public String getTodayBio() {
		return todayBio;
	}

	public void setTodayBio(String todayBio) {
		this.todayBio = todayBio;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getPushId() {
		return pushId;
	}

	public void setPushId(String pushId) {
		this.pushId = pushId;
	}

	public Long getPoint() {
		return point;
	}

	public void setPoint(Long point) {
		this.point = point;
	}

	public Integer getFeedCount() {
		return feedCount;
	}

	public void setFeedCount(Integer feedCount) {
		this.feedCount = feedCount;
	}

	public Long getViewCount() {
		return viewCount;
	}

	public void setViewCount(Long viewCount) {
		this.viewCount = viewCount;
	}

	public Integer getGiveLikeCount() {
		return giveLikeCount;
	}

	public void setGiveLikeCount(Integer giveLikeCount) {
		this.giveLikeCount = giveLikeCount;
	}

	public Integer getFollowerCount() {
		return followerCount;
	}

	public void setFollowerCount(Integer followerCount) {
		this.followerCount = followerCount;
	}

	public Integer getFollowingCount() {
		return followingCount;
	}

	public void setFollowingCount(Integer followingCount) {
		this.followingCount = followingCount;
	}

	public Integer getAlreadyFollowing() {
		return alreadyFollowing;
	}

	public void setAlreadyFollowing(Integer alreadyFollowing) {
		this.alreadyFollowing = alreadyFollowing;
	}

	public Integer getBlock() {
		return block;
	}

	public void setBlock(Integer block) {
		this.block = block;
	}

	public String getPenaltyType() {
		return penaltyType;
	}

	public void setPenaltyType(String penaltyType) {
		this.penaltyType = penaltyType;
	}

	public Long getPenaltyDuration() {
		return penaltyDuration;
	}

	public void setPenaltyDuration(Long penaltyDuration) {
		this.penaltyDuration = penaltyDuration;
	}

	public Long getRegisterTime() {
		return registerTime;
	}

	public void setRegisterTime(Long registerTime) {
		this.registerTime = registerTime;
	}

	public String getPlatform() {
		return platform;
	}

	public Integer getNotiOp() {
		return notiOp;
	}

	public void setNotiOp(Integer notiOp) {
		this.notiOp = notiOp;
	}

	public boolean isNotificationOn() {
		// A missing notiOp counts as on: null or 1 gives true, while 0 or -1 gives false.
		if (notiOp == null || notiOp > 0){
			return true;
		}
		return false;
	}

	public boolean isExposeMap() {
		// Only the exact value 1 counts; a null value short-circuits before unboxing, and 0 or 2
		// both give false.
		return (exposeMap != null && exposeMap == 1) ? true : false;
	}

	public void setFromUserInfo(User user) {
		// compare the ids by value, not by Long reference
		Long otherUserId = user.getUserId();
		// Two null ids also count as a match, so an id-less user takes data from any other id-less
		// user; 1000L against a separately boxed 1000L matches, and on a mismatch nothing changes.
		if( this.userId == null ? otherUserId == null : this.userId.equals(otherUserId)) {
			// Device, account, push, location, penalty, notiOp and the other fields not listed in
			// this block are left as they were.
			this.id = user.getId();
			// Goes through getDisplayName, so a blank source name arrives here as the placeholder
			// text, not as blank.
			this.displayName = user.getDisplayName();
			this.imageUrl = user.getImageUrl();
			// Counters are copied as they are, null included, so a source that lacks a count
			// clears the one held here.
			this.feedCount = user.getFeedCount();
			this.viewCount = user.getViewCount();
			this.giveLikeCount = user.getGiveLikeCount();
			this.followerCount = user.getFollowerCount();
			this.followingCount = user.getFollowingCount();
			this.todayBio = user.getTodayBio();
		}
	}
}
