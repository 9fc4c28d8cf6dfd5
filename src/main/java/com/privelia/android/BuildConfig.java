package com.privelia.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "com.privelia.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 101;
	public static final String VERSION_NAME = "2.1";
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String MIXPANEL = "YOUR_MIXPANEL_TOKEN";
	public static final String NEW_RELIC = "YOUR_NEW_RELIC_TOKEN";
	public static final String PUBNUB_PUBLISH = "YOUR_PUBNUB_PUBLISH_KEY";
	public static final String PUBNUB_SUBSCRIBE = "YOUR_PUBNUB_SUBSCRIBE_KEY";
	public static final String APPS_FLYER = "YOUR_APPS_FLYER_KEY";
}
