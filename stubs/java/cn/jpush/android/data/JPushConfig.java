/*
 * Stand-in for the JPush SDK's init config: it keeps the key and the vendor channel settings.
 */
package cn.jpush.android.data;

public final class JPushConfig {
    public String appKey, xiaomiId, xiaomiKey, meizuId, meizuKey;

    public void setjAppKey(String value) { appKey = value; }

    public void setXmAppId(String value) { xiaomiId = value; }

    public void setXmAppKey(String value) { xiaomiKey = value; }

    public void setMzAppId(String value) { meizuId = value; }

    public void setMzAppKey(String value) { meizuKey = value; }
}
