/*
 * Mutable holder of two strings, SDK type and sub-library version, passed to setSeSdkSource. Both
 * start with defaults, and the setters overwrite them with any value, null included; toString
 * prints both quoted.
 */
package analytics.sdk.api;

public class SeSdkSource {
    public String sdkType = "android";
    public String subLibVersion = "1.3.1.1";

    public String getSdkType() {
        return sdkType;
    }

    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }

    public String getSubLibVersion() {
        return this.subLibVersion;
    }

    public void setSubLibVersion(String subLibVersion) {
        this.subLibVersion = subLibVersion;
    }

    @Override
    public String toString() {
        return "SeSdkSource{sdkType='" + this.sdkType + '\'' + ", subLibVersion='" + this.subLibVersion + '\'' + '}';
    }
}
