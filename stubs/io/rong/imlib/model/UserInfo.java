// Stand-in for the IM library's UserInfo: a user's id, name and portrait.
package io.rong.imlib.model;

public class UserInfo {
    private final String userId;
    private final String name;
    /**
     * A String here, while the library's UserInfo holds the portrait as a Uri, read with
     * getPortraitUri.
     */
    private final String portrait;

    public UserInfo(String userId, String name, String portrait) {
        this.userId = userId;
        this.name = name;
        this.portrait = portrait;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getPortrait() {
        return portrait;
    }
}
