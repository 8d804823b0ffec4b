/*
 * Holds the server endpoint addresses the app calls, each built by appending a fixed path to one
 * base address. The base is read from the system property prilario.server and falls back to a
 * built-in default when that property is unset. Because BASIC_URL comes from a method call, none
 * of these fields is a compile-time constant: all are computed once when Urls is first loaded, and
 * are not inlined into callers. The property must therefore be set before any of them is first
 * read; changing it afterwards has no effect.
 */
package com.prilario.app.config;

public class Urls {

    /**
     * The base has no trailing slash, so every path below begins with one; a property value ending
     * in a slash would produce a double slash in each address.
     */
    public static final String BASIC_URL = System.getProperty("prilario.server", "http://203.0.113.10");

    // 手机登陆
    public static final String USERS_LOGIN_PHONE = BASIC_URL + "/user/loginByPhone";
    // 第三方登陆
    public static final String USERS_LOGIN_THIRD = BASIC_URL + "/user/loginByThird";
    // 第三方注册
    public static final String USERS_THIRD_REGISTER = BASIC_URL + "/user/registerThird";
    // 通过token登陆
    public static final String USERS_LOGIN_TOKEN = BASIC_URL + "/user/loginByToken";
    // 用户注册
    public static final String USERS_REGISTER = BASIC_URL + "/user/register";
    // 用户登出
    public static final String USERS_LOGOUT = BASIC_URL + "/user/logout";
    // 绑定第三方账户
    public static final String USERS_LOGIN_BIND = BASIC_URL + "/user/bindThird";
    // 修改密码
    public static final String USERS_CHANGE_PASSWD = BASIC_URL + "/user/changePwd";
    // 修改用户信息
    public static final String USERS_UPDATEUSER = BASIC_URL + "/user/updateUser";
    // 获取用户信息
    public static final String USERS_GETINFO = BASIC_URL + "/userSocial/userDetail";
    // 获取赞和基本信息
    public static final String USERS_BASEINFO = BASIC_URL + "/userSocial/praiseNumAndUserInfo";

    // 商品信息和试戴信息
    public static final String TRY_PRODUCT = BASIC_URL + "/ec/tryProduct";
    public static final String PRODUCTS_LIST = BASIC_URL + "/ec/listProducts";
    public static final String PRODUCTS_DETAIL = BASIC_URL + "/ec/getProduct";
    public static final String GET_TRY_GLASSES_LIST = BASIC_URL + "/ec/getTryPics";

    // 图片相关信息
    public static final String IMG_UPLOAD = BASIC_URL + "/uploadImg";
    /**
     * Every endpoint from here through SHOW_PRAISE sits under /showPicture, while IMG_UPLOAD above
     * hangs directly off the base address.
     */
    public static final String IMG_DETAIL = BASIC_URL + "/showPicture/getShowImg";
    public static final String SHOW_IMG_LIST = BASIC_URL + "/showPicture/homePageListShowImg";
    public static final String SHOW_USER_IMG_LIST = BASIC_URL + "/showPicture/listShowImg";
    public static final String COMMENT_LIST = BASIC_URL + "/showPicture/listComment";
    public static final String SHOW_POST = BASIC_URL + "/showPicture/postShowImg";
    public static final String DELETE_IMG = BASIC_URL + "/showPicture/deleteShowImg";
    public static final String DELETE_COMMENT = BASIC_URL + "/showPicture/deleteComment";
    public static final String SEND_COMMENT = BASIC_URL + "/showPicture/commentShowImg";
    public static final String SHOW_PRAISE = BASIC_URL + "/showPicture/praise";

    // Relationship
    public static final String RELATIONSHIP_FOLLOW = BASIC_URL + "/userSocial/follow";
    public static final String RELATIONSHIP_CANCELFOLLOW = BASIC_URL + "/userSocial/cancelFollow";
    public static final String RELATIONSHIP_FANSLIST = BASIC_URL + "/userSocial/listFans";
    public static final String RELATIONSHIP_ATTENTIONLIST = BASIC_URL + "/userSocial/listAttention";

    // Cart
    public static final String GET_CART_LIST = BASIC_URL + "/ec/getCartItems";
    public static final String ADD_CART_ITEM = BASIC_URL + "/ec/addCartItem";
    public static final String DELETE_CART_PRODUCT = BASIC_URL + "/ec/removeCartItem";

    //ORDER detail &list
    public static final String GET_ORDER_DETAIL = BASIC_URL + "/ec/getTrade";
    /**
     * The order endpoints share the /ec prefix with the product and cart calls, and their paths
     * name an order a trade.
     */
    public static final String GET_TRADE_LIST = BASIC_URL + "/ec/listTrade";
    public static final String SUBMIT_ORDER = BASIC_URL + "/ec/submitTrade";
    /**
     * DELETE_ORDER points at the cancelTrade path, so deleting an order goes through the cancel
     * endpoint.
     */
    public static final String DELETE_ORDER = BASIC_URL + "/ec/cancelTrade";
    public static final String FINISH_TRADE = BASIC_URL + "/ec/finishTrade";
    // add address
    public static final String ADD_ADDRESS = BASIC_URL + "/ec/addAddress";
    //news
    public static final String SHOW_NEWS_LIST = BASIC_URL + "/userSocial/getNews";
}
