// Stand-in for the Facebook Android SDK's com.facebook.AccessTokenSource.
package com.facebook;

public enum AccessTokenSource { NONE, WEB_VIEW }
