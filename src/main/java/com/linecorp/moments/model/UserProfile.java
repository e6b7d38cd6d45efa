package com.linecorp.moments.model;

/**
 * Another user's profile as getUserProfile returns it: the same shape as MyProfile.
 */
public class UserProfile extends MyProfile {
}
