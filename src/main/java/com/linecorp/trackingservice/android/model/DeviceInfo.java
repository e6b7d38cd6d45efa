/*
 * Reads app, platform, locale, carrier and model details from DeviceUtils once at construction,
 * and exposes them as short-keyed pairs that Logger merges into each upload body.
 */
package com.linecorp.trackingservice.android.model;

import android.content.Context;

import com.linecorp.trackingservice.android.util.DeviceUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceInfo {
    public final String appName;
    public final String appVersion;
    public final String platformName;
    public final String platformVersion;
    public final String moduleVersion;
    public final String language;
    public final String countryCode;
    public final String mcc;
    public final String mnc;
    public final String model;

    /**
     * Values are captured here only; a later change such as locale or carrier is not seen until a
     * new instance is built.
     */
    public DeviceInfo(Context context) {
        if (context == null) throw new NullPointerException("context");

        appName = DeviceUtils.getAppName(context);
        appVersion = DeviceUtils.getAppVersion(context);
        platformName = DeviceUtils.getPlatformName();
        platformVersion = DeviceUtils.getPlatformVersion();
        moduleVersion = DeviceUtils.getModuleVersion();
        language = DeviceUtils.getLanguage();
        countryCode = DeviceUtils.getCountryCode();
        mcc = DeviceUtils.getMCC(context);
        mnc = DeviceUtils.getMNC(context);
        model = DeviceUtils.getModel();
    }

    /**
     * Returns a new map on each call, in insertion order: aName, aVer, pName, pVer, mVer, lang, c,
     * mcc, mnc, model. A null value from DeviceUtils stays in the map as a null entry.
     */
    public Map<String,String> getDeviceInfo() {
        final LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();

        result.put("aName", appName);
        result.put("aVer", appVersion);

        result.put("pName", platformName);
        result.put("pVer", platformVersion);

        result.put("mVer", moduleVersion);

        result.put("lang", language);
        result.put("c", countryCode);

        result.put("mcc", mcc);
        result.put("mnc", mnc);

        result.put("model", model);
        return result;
    }
}
