/*
 * Static fields act as one shared slot for the whole process: a caller sets the fields it needs
 * before starting the posting screen, and that screen reads them back; there is no per-caller copy
 * and no synchronization. A field that is not set again keeps its last value, so clearAll must run
 * between posts or an earlier post's content, id or address carries over. Setters store whatever
 * they get, null included.
 */
package com.zenvarex.roadqu.vo;

/**
 * What the screens hand to PostWeiboActivity for the next post. All members are static. The
 * strings start as "" and clearAll resets them to "" and postAdd to null.
 */
public class PostIinfoVO {
    private static String from = "";

    private static String nickname = "";

    private static String oldContent = "";

    private static String blogContent = "";

    private static String blogId = "";

    private static String themename = "";

    private static String mPhotoPath = "";

    private static String mKind = "";

    /**
     * The one member with no "" start, so getPostAdd returns null until set and again after
     * clearAll; readers must check for null.
     */
    private static AddressVO postAdd;

    /**
     * Resets every member in one call; a member added to the class must also be reset here or it
     * will outlive a reset.
     */
    public static void clearAll() {
        from = "";
        nickname = "";
        oldContent = "";
        blogContent = "";
        blogId = "";
        themename = "";
        mPhotoPath = "";
        mKind = "";
        postAdd = null;
    }

    public static String getFrom() {
        return from;
    }

    /**
     * Stores null as given, so getFrom can return null after setFrom(null) even though the field
     * starts as "".
     */
    public static void setFrom(String from) {
        PostIinfoVO.from = from;
    }

    public static String getNickname() {
        return nickname;
    }

    public static void setNickname(String nickname) {
        PostIinfoVO.nickname = nickname;
    }

    public static String getOldContent() {
        return oldContent;
    }

    public static void setOldContent(String oldContent) {
        PostIinfoVO.oldContent = oldContent;
    }

    public static String getBlogContent() {
        return blogContent;
    }

    public static void setBlogContent(String blogContent) {
        PostIinfoVO.blogContent = blogContent;
    }

    public static String getBlogId() {
        return blogId;
    }

    public static void setBlogId(String blogId) {
        PostIinfoVO.blogId = blogId;
    }

    public static String getThemename() {
        return themename;
    }

    public static void setThemename(String themename) {
        PostIinfoVO.themename = themename;
    }

    public static String getmPhotoPath() {
        return mPhotoPath;
    }

    public static void setmPhotoPath(String mPhotoPath) {
        PostIinfoVO.mPhotoPath = mPhotoPath;
    }

    public static String getmKind() {
        return mKind;
    }

    public static void setmKind(String mKind) {
        PostIinfoVO.mKind = mKind;
    }

    public static AddressVO getPostAdd() {
        return postAdd;
    }

    public static void setPostAdd(AddressVO postAdd) {
        PostIinfoVO.postAdd = postAdd;
    }
}
