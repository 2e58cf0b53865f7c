/*
 * A serializable holder for one blog as shown in lists: its display fields, its attachments, an
 * optional forwarded blog, and extra fields used for mentions. WeiboDataAdapter reads the display
 * fields, uses ispic together with pictrues for the thumbnail, and uses transimitblog with its
 * isdelete flag for the forwarded part. The static detailblog passes one blog object to another
 * screen without serialising it; it is shared by the whole process and keeps its value until
 * replaced.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One blog. count is the total of the list it came in; the comment_*, reply_* and favorite_*
 * fields are filled for mentions only. pictrues starts empty and location as "".
 */
public class BlogVO implements Serializable {
    /**
     * The blog handed to the detail screen.
     */
    private static BlogVO detailblog;

    private int count;

    /**
     * The list row writes this into uIdText, where the head click listener reads it.
     */
    private int uid;

    private int bid;

    private int lid;

    /**
     * The URL loaded into the row's user icon.
     */
    private String avatar;

    private String nickname;

    /**
     * May contain "[name]" tokens, which the list shows as emoticons; it is HTML-escaped first, so
     * markup in it shows as text.
     */
    private String content;

    /**
     * The list treats null, empty and blank alike and shows no place for them.
     */
    private String location = "";

    /**
     * The list passes this straight to new Date, so it is read as milliseconds since the epoch.
     */
    private long dateline;

    private String seq;

    /**
     * Put into the menuSource string in place of "{0}".
     */
    private String srctype;

    /**
     * Shown as a plain number in the row, like transmits.
     */
    private int comments;

    private int transmits;

    /**
     * Looked up in UserImpl.BLOG_TYPE_ICON_MAP; a type missing there shows no icon.
     */
    private int typeId;

    private boolean invalid;

    private boolean isaudio;

    private boolean isvideo;

    /**
     * The row shows a thumbnail only when this is true and pictrues is not empty. A forwarded
     * blog's thumbnail depends on its pictrues alone.
     */
    private boolean ispic;

    /**
     * On a forwarded blog, true replaces its text with the blog_isdelete string and hides its
     * thumbnail.
     */
    private boolean isdelete;

    /**
     * Null until set, like videos, unlike pictrues.
     */
    private ArrayList<Audio> audios;

    /**
     * Starts empty, so a blog built without pictures can still be asked for its size; only the
     * first entry's URL becomes the row thumbnail.
     */
    private ArrayList<Pictrue> pictrues = new ArrayList<Pictrue>();

    private ArrayList<Video> videos;

    /**
     * Another BlogVO, so forwards can nest; the list row shows only this one level.
     */
    private BlogVO transimitblog;

    private int mention_type;

    private int comment_cid;

    private int comment_uid;

    private String comment_content;

    private String comment_nickname;

    private String comment_avatar;

    private String comment_username;

    /**
     * A long, like the other datelines here.
     */
    private long comment_dateline;

    private String comment_srctypeid;

    private int comment_replycid;

    private int reply_uid;

    private String reply_nickname;

    private String reply_avatar;

    private String reply_content;

    private long reply_dateline;

    private int favorite_uid;

    private int favorite_fid;

    private String favorite_nickname;

    private String favorite_avatar;

    private String favorite_username;

    private long favorite_dateline;

    private String favorite_srctypeid;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getBid() {
        return bid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public int getLid() {
        return lid;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getSrctype() {
        return srctype;
    }

    public void setSrctype(String srctype) {
        this.srctype = srctype;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public int getTransmits() {
        return transmits;
    }

    public void setTransmits(int transmits) {
        this.transmits = transmits;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public boolean isIsaudio() {
        return isaudio;
    }

    public void setIsaudio(boolean isaudio) {
        this.isaudio = isaudio;
    }

    public boolean isIsvideo() {
        return isvideo;
    }

    public void setIsvideo(boolean isvideo) {
        this.isvideo = isvideo;
    }

    public boolean isIspic() {
        return ispic;
    }

    public void setIspic(boolean ispic) {
        this.ispic = ispic;
    }

    /**
     * Named with get rather than is; the list calls it on the forwarded blog.
     */
    public boolean getIsdelete() {
        return isdelete;
    }

    public void setIsdelete(boolean isdelete) {
        this.isdelete = isdelete;
    }

    public ArrayList<Audio> getAudios() {
        return audios;
    }

    public void setAudios(ArrayList<Audio> audios) {
        this.audios = audios;
    }

    public ArrayList<Pictrue> getPictrues() {
        return pictrues;
    }

    /**
     * Keeps the caller's list itself, so later changes made by the caller show here.
     */
    public void setPictrues(ArrayList<Pictrue> pictrues) {
        this.pictrues = pictrues;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<Video> videos) {
        this.videos = videos;
    }

    public BlogVO getTransimitblog() {
        return transimitblog;
    }

    public void setTransimitblog(BlogVO transimitblog) {
        this.transimitblog = transimitblog;
    }

    public int getMention_type() {
        return mention_type;
    }

    public void setMention_type(int mention_type) {
        this.mention_type = mention_type;
    }

    public int getComment_cid() {
        return comment_cid;
    }

    public void setComment_cid(int comment_cid) {
        this.comment_cid = comment_cid;
    }

    public int getComment_uid() {
        return comment_uid;
    }

    public void setComment_uid(int comment_uid) {
        this.comment_uid = comment_uid;
    }

    public String getComment_content() {
        return comment_content;
    }

    public void setComment_content(String comment_content) {
        this.comment_content = comment_content;
    }

    public String getComment_nickname() {
        return comment_nickname;
    }

    public void setComment_nickname(String comment_nickname) {
        this.comment_nickname = comment_nickname;
    }

    public String getComment_avatar() {
        return comment_avatar;
    }

    public void setComment_avatar(String comment_avatar) {
        this.comment_avatar = comment_avatar;
    }

    public String getComment_username() {
        return comment_username;
    }

    public void setComment_username(String comment_username) {
        this.comment_username = comment_username;
    }

    public long getComment_dateline() {
        return comment_dateline;
    }

    public void setComment_dateline(long comment_dateline) {
        this.comment_dateline = comment_dateline;
    }

    public String getComment_srctypeid() {
        return comment_srctypeid;
    }

    public void setComment_srctypeid(String comment_srctypeid) {
        this.comment_srctypeid = comment_srctypeid;
    }

    public int getComment_replycid() {
        return comment_replycid;
    }

    public void setComment_replycid(int comment_replycid) {
        this.comment_replycid = comment_replycid;
    }

    public int getReply_uid() {
        return reply_uid;
    }

    public void setReply_uid(int reply_uid) {
        this.reply_uid = reply_uid;
    }

    public String getReply_nickname() {
        return reply_nickname;
    }

    public void setReply_nickname(String reply_nickname) {
        this.reply_nickname = reply_nickname;
    }

    public String getReply_avatar() {
        return reply_avatar;
    }

    public void setReply_avatar(String reply_avatar) {
        this.reply_avatar = reply_avatar;
    }

    public String getReply_content() {
        return reply_content;
    }

    public void setReply_content(String reply_content) {
        this.reply_content = reply_content;
    }

    public long getReply_dateline() {
        return reply_dateline;
    }

    public void setReply_dateline(long reply_dateline) {
        this.reply_dateline = reply_dateline;
    }

    public int getFavorite_uid() {
        return favorite_uid;
    }

    public void setFavorite_uid(int favorite_uid) {
        this.favorite_uid = favorite_uid;
    }

    public int getFavorite_fid() {
        return favorite_fid;
    }

    public void setFavorite_fid(int favorite_fid) {
        this.favorite_fid = favorite_fid;
    }

    public String getFavorite_nickname() {
        return favorite_nickname;
    }

    public void setFavorite_nickname(String favorite_nickname) {
        this.favorite_nickname = favorite_nickname;
    }

    public String getFavorite_avatar() {
        return favorite_avatar;
    }

    public void setFavorite_avatar(String favorite_avatar) {
        this.favorite_avatar = favorite_avatar;
    }

    public String getFavorite_username() {
        return favorite_username;
    }

    public void setFavorite_username(String favorite_username) {
        this.favorite_username = favorite_username;
    }

    public long getFavorite_dateline() {
        return favorite_dateline;
    }

    public void setFavorite_dateline(long favorite_dateline) {
        this.favorite_dateline = favorite_dateline;
    }

    public String getFavorite_srctypeid() {
        return favorite_srctypeid;
    }

    public void setFavorite_srctypeid(String favorite_srctypeid) {
        this.favorite_srctypeid = favorite_srctypeid;
    }

    /**
     * Returns the very object last set, or null before any set, so changes made through it also
     * show in any list holding the same object.
     */
    public static BlogVO getDetailblog() {
        return detailblog;
    }

    /**
     * One slot for the whole process: a second call replaces the first blog.
     */
    public static void setDetailblog(BlogVO detailblog) {
        BlogVO.detailblog = detailblog;
    }
}
