/*
 * Serializable bean describing one user as exchanged with a server: the KEY_ constants hold the
 * string keys for that data, and the private fields hold the values behind plain getters and
 * setters. No method validates, converts or derives anything, so every value stays exactly as the
 * last setter left it, and unset fields keep Java defaults (0, 0.0, false or null). Keys and
 * fields do not pair off one-to-one, and some counts are stored as String while others are int, so
 * callers must know each field's type.
 */
package com.zenvarex.roadqu.vo;

import java.io.Serializable;
import java.util.ArrayList;

public class UserVO implements Serializable{

    /**
     * Only the string values matter when matching data entries; a constant can be renamed freely,
     * but changing its value changes which entry it names. Some keys, such as KEY_SUCCESS,
     * KEY_USER, KEY_CITY and KEY_CONTENT, have no field of their own here.
     */
    public static final String KEY_CODE = "code";//状态码

    //json数据
    public static final String KEY_USER_ID = "uid";//用户ID
    public static final String KEY_USER_NAME = "username";//用户名称
    public static final String KEY_PW = "pw";//密码
    public static final String KEY_NICK_NAME = "nickname";//昵称
    public static final String KEY_SEX = "sex";//性别
    public static final String KEY_AVATAR = "avatar";//头像地址
    public static final String KEY_LNAME = "lname";//地址名称
    public static final String KEY_POI = "poi";//地址信息
    /**
     * The value is "token" while the field and accessors are named tokenKey, so a mapping by field
     * name would not pair them.
     */
    public static final String KEY_TOKEN_KEY = "token";//token
    public static final String KEY_DATELINE = "dateline";//更新时间
    public static final String KEY_SUCCESS = "success";
    public static final String KEY_USER = "user";//用户
    /**
     * Held in the int field manager rather than a boolean, so the yes/no answer is carried as a
     * number.
     */
    public static final String KEY_MANAGER = "manager";//是否为城市主
    public static final String KEY_PICTURE = "picture";//图片数
    /**
     * The fan count lives in the String field funs, while the picture, event and blog counts are
     * int fields; parse funs before doing arithmetic on it.
     */
    public static final String KEY_FUNS = "funs";//粉丝数
    public static final String KEY_EVENT = "event";//活动数
    public static final String KEY_BLOG = "blog";//我发布的数
    public static final String KEY_COUNT = "count";
    
    /**
     * The string must be kept exactly as written; it matches the field issubscribled, whose
     * boolean getter is isIssubscribled.
     */
    public static final String KEY_ISSUBSCRIBLED = "issubscribled";//是否关注
    public static final String KEY_BLOGS = "blogs";

    public static final String KEY_MAX_TRAFFICSEQ = "maxtrafficseq";
    public static final String KEY_MIN_TRAFFICSEQ = "mintrafficseq";
    public static final String KEY_MAX_BLOGSEQ = "maxblogseq";
    public static final String KEY_MIN_BLOGSEQ = "minblogseq";
    /**
     * The MIN_ in these two constant names does not appear in their values; only "blogtype" and
     * "askcatetory" must match the data.
     */
    public static final String KEY_MIN_BLOG_TYPE = "blogtype";
    public static final String KEY_MIN_ASK_CATEGORY = "askcatetory";
    public static final String KEY_CARSHARE = "carshare";
    public static final String KEY_ASK = "ask";
    /**
     * Names the single BlogVO held in lastblog, not a list, despite the plural constant name.
     */
    public static final String KEY_LAST_BLOGS = "lastblog";
    public static final String KEY_CITY = "city";
    public static final String KEY_SUB_CITY = "subcity";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_GEODIST = "geodist";
    public static final String KEY_TAGNAME = "tagname";
    
    /**
     * The value is all lower case while the field is ownerPois, so an exact-case name match would
     * not pair them.
     */
    public static final String KEY_OWNERPOIS= "ownerpois";
    public static final String KEY_COMMENTS= "comments";
    public static final String KEY_MESSAGES= "messages";
    public static final String KEY_MENTIONS= "mentions";
    public static final String KEY_SUBSCRIBES= "subscribes";
    public static final String KEY_TRANSMITBLOGS= "transmitblogs";
    public static final String KEY_UTAGS= "utags";
    
    
    
    private int ask;

    /**
     * Defaults to 0.0, which cannot be told apart from a real zero distance until setGeodist has
     * been called.
     */
    private double geodist;
    
    /**
     * The four sequence bounds are Strings, so comparing them as text puts "9" after "10"; parse
     * them before comparing numerically.
     */
    private String maxtrafficseq;
    private String mintrafficseq;
    private String maxblogseq;
    private String minblogseq;
    
    
    private long dateline;

    //个人资料项
    private String subscribes;
    /**
     * These profile counts are Strings and stay null until set, unlike the int counts further
     * down, which start at 0.
     */
    private String funs;
    private String blogs;
    private String transmitblogs;
    private String attachsize;
    private String views;
    private String feeds;
    private String msgs;
    private String comments;
    /**
     * Separate from the String field msgs; setting either one leaves the other unchanged.
     */
    private int messages;

    private int mentions;
    private int count;//动态的数量

    //json数据
    private int code;
    private int manager;
    private String uid;
    private String username;
    private String pw;
    private String nickname;
    private String avatar;
    private String tokenKey;
    private String lname;
    private int picture;
    private int sex;
    private int blog;
    private int event;
    private int carshare;
    
    private int ownerPois;
    
    /**
     * These lists start as null, and the getters hand back the stored list itself, so changes a
     * caller makes to it show up in this object.
     */
    private ArrayList<DataVO> blogTypeVOList;
    private ArrayList<DataVO> askCategoryVOList;
    private ArrayList<DataVO> cityVOList;
    
    private String utags;
    //user props
    private boolean issubscribled;
    /**
     * Serializing a UserVO also serializes this BlogVO and the DataVO list elements, so writing
     * fails with NotSerializableException if any non-null one is of a class that does not
     * implement Serializable.
     */
    private BlogVO lastblog = null;
    
    /**
     * No KEY_ constant names this flag; it stays false until setLoginState(true) is called.
     */
    private boolean loginState;
    
    public String getPw() {
        return pw;
    }

    public void setPw(String pw) {
        this.pw = pw;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    /**
     * Under JavaBeans naming, the boolean property exposed by this getter is issubscribled.
     */
    public boolean isIssubscribled() {
        return issubscribled;
    }

    public void setIssubscribled(boolean issubscribled) {
        this.issubscribled = issubscribled;
    }


    public BlogVO getLastblog() {
        return lastblog;
    }

    public void setLastblog(BlogVO lastblog) {
        this.lastblog = lastblog;
    }

    public int getPicture() {
        return picture;
    }

    public void setPicture(int picture) {
        this.picture = picture;
    }

    public int getBlog() {
        return blog;
    }

    public void setBlog(int blog) {
        this.blog = blog;
    }

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public int getCarshare() {
        return carshare;
    }

    public void setCarshare(int carshare) {
        this.carshare = carshare;
    }

    public int getAsk()
    {
        return ask;
    }

    public void setAsk(int ask)
    {
        this.ask = ask;
    }

    public int getMentions()
    {
        return mentions;
    }

    public void setMentions(int mentions)
    {
        this.mentions = mentions;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public int getMessages()
    {
        return messages;
    }

    public void setMessages(int messages)
    {
        this.messages = messages;
    }

    public int getManager()
    {
        return manager;
    }

    public void setManager(int manager)
    {
        this.manager = manager;
    }

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public String getSubscribes()
    {
        return subscribes;
    }

    public void setSubscribes(String subscribes)
    {
        this.subscribes = subscribes;
    }

    public String getFuns()
    {
        return funs;
    }

    public void setFuns(String funs)
    {
        this.funs = funs;
    }

    public String getBlogs()
    {
        return blogs;
    }

    public void setBlogs(String blogs)
    {
        this.blogs = blogs;
    }

    public String getTransmitblogs()
    {
        return transmitblogs;
    }

    public void setTransmitblogs(String transmitblogs)
    {
        this.transmitblogs = transmitblogs;
    }

    public String getAttachsize()
    {
        return attachsize;
    }

    public void setAttachsize(String attachsize)
    {
        this.attachsize = attachsize;
    }

    public String getViews()
    {
        return views;
    }

    public void setViews(String views)
    {
        this.views = views;
    }

    public String getFeeds()
    {
        return feeds;
    }

    public void setFeeds(String feeds)
    {
        this.feeds = feeds;
    }

    public String getMsgs()
    {
        return msgs;
    }

    public void setMsgs(String msgs)
    {
        this.msgs = msgs;
    }

    public String getComments()
    {
        return comments;
    }

    public void setComments(String comments)
    {
        this.comments = comments;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getNickname()
    {
        return nickname;
    }

    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }

    public String getAvatar()
    {
        return avatar;
    }

    public void setAvatar(String avatar)
    {
        this.avatar = avatar;
    }

    public String getTokenKey()
    {
        return tokenKey;
    }

    public void setTokenKey(String tokenKey)
    {
        this.tokenKey = tokenKey;
    }

    public boolean isLoginState()
    {
        return loginState;
    }

    public void setLoginState(boolean loginState)
    {
        this.loginState = loginState;
    }

    public String getMaxtrafficseq()
    {
        return maxtrafficseq;
    }

    public void setMaxtrafficseq(String maxtrafficseq)
    {
        this.maxtrafficseq = maxtrafficseq;
    }

    public String getMintrafficseq()
    {
        return mintrafficseq;
    }

    public void setMintrafficseq(String mintrafficseq)
    {
        this.mintrafficseq = mintrafficseq;
    }

    public String getMaxblogseq()
    {
        return maxblogseq;
    }

    public void setMaxblogseq(String maxblogseq)
    {
        this.maxblogseq = maxblogseq;
    }

    public String getMinblogseq()
    {
        return minblogseq;
    }
    public int getOwnerPois() {
        return ownerPois;
    }

    public void setOwnerPois(int ownerPois) {
        this.ownerPois = ownerPois;
    }
    public void setMinblogseq(String minblogseq)
    {
        this.minblogseq = minblogseq;
    }

    public ArrayList<DataVO> getBlogTypeVOList()
    {
        return blogTypeVOList;
    }

    public void setBlogTypeVOList(ArrayList<DataVO> blogTypeVOList)
    {
        this.blogTypeVOList = blogTypeVOList;
    }

    public ArrayList<DataVO> getAskCategoryVOList()
    {
        return askCategoryVOList;
    }

    public void setAskCategoryVOList(ArrayList<DataVO> askCategoryVOList)
    {
        this.askCategoryVOList = askCategoryVOList;
    }

    public ArrayList<DataVO> getCityVOList()
    {
        return cityVOList;
    }

    /**
     * Stores the given list reference as is, so later changes to the caller's list also change
     * this object.
     */
    public void setCityVOList(ArrayList<DataVO> cityVOList)
    {
        this.cityVOList = cityVOList;
    }

    public String getUtags()
    {
        return utags;
    }

    public void setUtags(String utags)
    {
        this.utags = utags;
    }

    public String getLname()
    {
        return lname;
    }
    /**
     * A long, so values beyond the int range fit; it is 0 until setDateline is called.
     */
    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }
    public void setLname(String lname)
    {
        this.lname = lname;
    }

    public double getGeodist() {
        return geodist;
    }

    public void setGeodist(double geodist) {
        this.geodist = geodist;
    }

}
