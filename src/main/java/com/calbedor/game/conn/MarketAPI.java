/*
 * Turns each server call the client makes into a parameter map and hands it to an ApiAsyncTask,
 * with a numeric action id and the caller's listener, then starts the task at once. The action ids
 * are the positions of the endpoint URLs in API_URLS, so an id is tied to its URL only by array
 * order. Every public method follows the same steps: build a HashMap of named values, construct
 * the task with the context, action id, listener and map, call execute(), and return nothing. No
 * state is kept between calls; the only shared data are the static URL constants and the ids.
 */
package com.calbedor.game.conn;

import android.content.Context;

import com.calbedor.game.Session;
import com.calbedor.game.conn.ApiAsyncTask.ApiRequestListener;
import com.calbedor.game.modle.UserInfo;

import java.io.File;
import java.util.HashMap;

/**
 * Holds no instance state; every member is static. API_URLS is package-visible so code in this
 * package can look up an endpoint by action id: ACTION_SEARCH is 7, and API_URLS[7] is the
 * gamecenter "search/" URL. To add an endpoint, append a URL and a constant whose value equals its
 * index; inserting in the middle shifts every later URL away from its constant. Ids 4 and 5 map to
 * the same "comment/" URL. Ids 25 to 32 end in "?" or "token=", leaving the query string open for
 * whatever is added after them.
 */
public class MarketAPI {

    /**
     * 服务器地址
     */
    private static final String API_BASE_URL = "http://api.market.example/";
    /**
     * 服务器通行证地址
     */
    private static final String API_PASSPORT_BASE_URL = "https://passport.market.example/m/";
    /**
     * API基础HOST
     */
    static final String API_HOST_GAMECENTER = API_BASE_URL + "api/gamecenter/";
    /**
     * The user center host serves ids 11 to 13. Ids 14 and 15 go to the separate HTTPS passport
     * host instead, and ids 19 and 20 are built directly from the base URL rather than from either
     * host constant.
     */
    private static final String API_HOST_USERCENTER = API_BASE_URL + "api/usercenter/";
    /**
     * Holds the same string as API_HOST_USERCENTER.
     */
    private static final String API_HOST_MYACCOUNT = API_BASE_URL + "api/usercenter/";

    /**
     * api 接口Action
     */
    static final String[] API_URLS = {

            /* 0    获取首页推荐内容       */
            API_HOST_GAMECENTER + "selections",

            /* 1    单个应用物品的详情     */
            API_HOST_GAMECENTER + "app/",

            /* 2    分类列表     */
            API_HOST_GAMECENTER + "categories",

            /* 3    某个分类下的所有应用列表     */
            API_HOST_GAMECENTER + "category/",

            /* 4    某个分类下的所有应用评论列表     */
            API_HOST_GAMECENTER + "comment/",

            /* 5    增加应用评论     */
            API_HOST_GAMECENTER + "comment/",

            /* 6    排行榜     */
            API_HOST_GAMECENTER + "ranklist/",

            /* 7    搜索     */
            API_HOST_GAMECENTER + "search/",

            /* 8    问题反馈     */
            API_HOST_GAMECENTER + "feedback/commit.do",

            /* 9    应用自更新     */
            API_HOST_GAMECENTER + "checkupdate/",

            /* 10   检查游戏库更新     */
            API_HOST_GAMECENTER + "updatelibrary/",

            /* 11   获取用户信息     */
            API_HOST_USERCENTER + "user/",

            /* 12   更新用户基本信息     */
            API_HOST_USERCENTER + "updateinfo.do",

            /* 13   修改用户头像     */
            API_HOST_USERCENTER + "updateavatar.do",

            /* 14   用户注册     */
            API_PASSPORT_BASE_URL + "nregister.do",

            /* 15   登录     */
            API_PASSPORT_BASE_URL + "nlogon.do",

            /* 16   客户端检测游戏中心的游戏列表     */
            API_HOST_GAMECENTER + "checklibrary/",

            /* 17   专题列表     */
            API_HOST_GAMECENTER + "specialgamelist/",

            /* 18   专题详情     */
            API_HOST_GAMECENTER + "specialdetail/",
            /* 19   用户操作接口     */
            API_BASE_URL + "game/useropt/",
            /* 20   账户接口     */
            API_BASE_URL + "api/usercenter/account",
            /* 21   综合性专题     */
            API_HOST_GAMECENTER + "selectionlist/",
            /* 22   搜索热词列表     */
            API_HOST_GAMECENTER + "hotwordslist",
            /* 23   获取相关应用推荐     */
            API_HOST_GAMECENTER + "suggest/",
            /* 24   获取手机的评分等级     */
            API_HOST_GAMECENTER + "checkmodellevel",

            /* 25   美女图列表接口     */
            API_HOST_GAMECENTER + "tl?",
            /** 26   美女列表 正常     */
            API_HOST_GAMECENTER + "beauty_v2?",
            /** 27   美女列表 随机20条     */
            API_HOST_GAMECENTER + "beautyran_v2?limit=20",
            /** 28   美女图收藏列表  **/
            API_HOST_GAMECENTER + "user_beauty?action=list_v2&token=",
            /** 29   美女图收藏,检查   **/
            API_HOST_GAMECENTER + "user_beauty?action=check&token=",
            /** 30   美女图收藏,加入   **/
            API_HOST_GAMECENTER + "user_beauty?action=add&token=",
            /** 31   美女图收藏,移除   **/
            API_HOST_GAMECENTER + "user_beauty?action=remove&token=",
            /** 32   美女图收藏,同一张美女图有多少人收藏   **/
            API_HOST_GAMECENTER + "beautycounter?",

    };

    /**
     * 0	获取首页推荐内容
     */
    public static final int ACTION_GET_HOME_RECOMMEND = 0;
    /**
     * 1	单个应用物品的详情
     */
    public static final int ACTION_GET_PRODUCT_DETAIL = 1;
    /**
     * 2	分类列表
     */
    public static final int ACTION_GET_CATEGORY = 2;
    /**
     * 3	某个分类下的所有应用列表
     */
    public static final int ACTION_GET_ALL_CATEGORY = 3;
    /**
     * 4	某个分类下的所有应用评论列表
     */
    public static final int ACTION_GET_COMMENTS = 4;
    /**
     * 5	增加应用评论
     */
    public static final int ACTION_ADD_COMMENT = 5;
    /**
     * 6	排行榜
     */
    public static final int ACTION_GET_RANK_LIST = 6;
    /**
     * 7	搜索
     */
    public static final int ACTION_SEARCH = 7;
    /**
     * 8	问题反馈
     */
    public static final int ACTION_FEEDBACK = 8;
    /**
     * 9	应用自更新
     */
    public static final int ACTION_CHECK_UPGRADE = 9;
    /**
     * 10	检查游戏库更新
     */
    public static final int ACTION_CHECK_MYGAME = 10;
    /**
     * 11	获取用户信息
     */
    public static final int ACTION_GET_USERINFO = 11;
    /**
     * 12	更新用户基本信息
     */
    public static final int ACTION_UPDATE_USERINFO = 12;
    /**
     * 13	修改用户头像
     */
    public static final int ACTION_UPDATE_AVATAR = 13;
    /**
     * 14	用户注册
     */
    public static final int ACTION_REGISTER_USER = 14;
    /**
     * 15	登录
     */
    public static final int ACTION_LOGIN_USER = 15;
    /**
     * 16	客户端检测游戏中心的游戏列表
     */
    public static final int ACTION_CHECK_LIBRARY = 16;
    /**
     * 17	专题列表
     */
    public static final int ACTION_GET_SPECIALPAGELIST = 17;
    /**
     * 18	专题详情
     */
    public static final int ACTION_GET_SPECIALPAGEDETAIL = 18;
    /**
     * 19	用户操作
     */
    public static final int ACTION_POST_USEROPT = 19;
    /**
     * 20	绑定App账户信息
     */
    public static final int ACTION_POST_USERACCOUNT = 20;
    /**
     * 21	综合性专题
     */
    public static final int ACTION_GET_GENERALDETAILLIST = 21;
    /**
     * 22	获取热词信息
     */
    public static final int ACTION_GET_SEARCHHOTWORDS = 22;
    /**
     * 23	获取相关产品推荐
     */
    public static final int ACTION_GET_RELATEDGAME = 23;
    /**
     * 24	获取机型等级
     */
    public static final int ACTION_GET_PHONE_LEVEL = 24;
    /**
     * 25	美女图列表
     */
    public static final int ACTION_GET_SQUARELIST = 25;
    /**
     * 26	获取美女列表   正常
     */
    public static final int ACTION_GET_WEALLIST = 26;
    /**
     * 27	获取美女列表   随机
     */
    public static final int ACTION_GET_WEALLIST_RANDOM = 27;
    /**
     * 28	获取收藏 列表
     */
    public static final int ACTION_GET_USER_COLLECT_LIST = 28;
    /**
     * 29	收藏 检查
     */
    public static final int ACTION_GET_USER_COLLECT_CHECK = 29;
    /**
     * 30	收藏 添加
     */
    public static final int ACTION_GET_USER_COLLECT_ADD = 30;
    /**
     * 31	收藏 移除
     */
    public static final int ACTION_GET_USER_COLLECT_REMOVE = 31;
    /**
     * 32	美女图收藏, 获取美女图收藏人数
     */
    public static final int ACTION_GET_IMAGE_COLLECTED_COUNT = 32;

    /**
     * 获取账户信息	20
     */
    public static void getAccountMsg(Context context, ApiRequestListener l, String accessToken) {
        // Sends only the access token, under "accessToken"; action 20 resolves to the
        // "api/usercenter/account" URL.
        HashMap<String, Object> map = new HashMap<String, Object>(1);
        map.put("accessToken", accessToken);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_POST_USERACCOUNT, l, map);
        // Nothing is returned here; the listener passed to the task is the caller's only handle on
        // the response.
        task.execute();
    }

    /**
     * 给游戏添加评论	5
     */
    public static void add_Comment(Context context, ApiRequestListener apiRequestListener,
                                   String uid, String username, String userToken, String content, int score) {
        // The 4 is only an initial capacity hint: five keys are put and HashMap resizes as needed,
        // so the argument limits nothing. The int score is boxed to an Integer rather than turned
        // into a string, so this map mixes value types.
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("uid", uid);
        map.put("score", score);
        map.put("content", content);
        map.put("username", username);
        map.put("userToken", userToken);
        // Action 5 shares the "comment/" URL with action 4, so only the action id passed here
        // separates posting a comment from reading comments.
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_ADD_COMMENT, apiRequestListener, map);
        task.execute();
    }

    /**
     * 问题反馈
     */
    public static void pushFeedBack(Context context,
                                    ApiRequestListener apiRequestListener, String device, String version, String content, String email) {
        // Device, version, content and email go under keys of the same names; none is checked, so
        // a null or empty argument is put into the map as it is.
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("device", device);
        map.put("version", version);
        map.put("content", content);
        map.put("email", email);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_FEEDBACK, apiRequestListener, map);
        task.execute();
    }

    /**
     * 获取机型等级
     */
    public static void getPhoneLevel(Context context, ApiRequestListener l, String cpu, String mem, String mod) {
        // The cpu argument travels under the short key "c", while mem and mod keep their own
        // names; anything reading this map must look for "c", not "cpu".
        HashMap<String, Object> map = new HashMap<String, Object>(3);
        map.put("c", cpu);
        map.put("mem", mem);
        map.put("mod", mod);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_PHONE_LEVEL, l, map);
        task.execute();
    }

    /**
     * 应用自更新	9
     */
    public static void checkUpdate(Context context, ApiRequestListener apiRequestListener) {
        // An empty map is still passed; the action id alone selects the self-update URL.
        HashMap<String, Object> map = new HashMap<String, Object>(1);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_CHECK_UPGRADE, apiRequestListener, map);
        task.execute();
    }

    /**
     * 获取首页推荐内容	0
     */
    public static void getHomeRecommend(Context context, ApiRequestListener apiRequestListener) {
        // No parameters are sent. The map stays empty, and action 0 alone picks the home-page
        // recommendation URL.
        HashMap<String, Object> map = new HashMap<String, Object>(1);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_HOME_RECOMMEND, apiRequestListener, map);
        task.execute();
    }

    /**
     * 获取应用详情 1
     */
    public static void getProductDetailWithUID(Context context, ApiRequestListener apiRequestListener, String uid) {
        // The product detail and related-games requests build the same one-key map, {uid}; only
        // the action id, 1 or 23, decides which endpoint is hit.
        HashMap<String, Object> map = new HashMap<String, Object>(1);
        map.put("uid", uid);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_PRODUCT_DETAIL, apiRequestListener, map);
        task.execute();
    }

    /**
     * 获取应用相关应用推荐
     */
    public static void getRelatedGameWithUID(Context context, ApiRequestListener apiRequestListener, String uid) {
        HashMap<String, Object> map = new HashMap<String, Object>(1);
        map.put("uid", uid);
        // Action 23 points at the gamecenter "suggest/" URL.
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_RELATEDGAME, apiRequestListener, map);
        task.execute();
    }

    /**
     * 获取美女图 美女图 正常
     */
    public static void getWealImageDataNormal(Context context, ApiRequestListener apiRequestListener, long lasttime) {
        HashMap<String, Object> map = new HashMap<String, Object>(1);
        // lasttime is a long boxed to a Long, not a string. It goes with action 26, whose URL ends
        // in "?".
        map.put("lasttime", lasttime);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_WEALLIST, apiRequestListener, map);
        task.execute();
    }

    /**
     * 获取美女图 美女图 随机
     */
    public static void getWealImageDataRandom(Context context, ApiRequestListener apiRequestListener) {
        // Nothing is put in the map; the URL for action 27 already carries limit=20.
        HashMap<String, Object> map = new HashMap<String, Object>(1);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_WEALLIST_RANDOM, apiRequestListener, map);
        task.execute();
    }

    /**
     * 获取评论	4
     */
    public static void getComments(Context context, ApiRequestListener apiRequestListener, String pid, int page) {
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // The product id goes under "p_id" with an underscore, unlike "pid" in getAllByCategory,
        // so the two keys are not interchangeable. The page is stored as a boxed Integer.
        map.put("p_id", pid);
        map.put("page", page);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_COMMENTS, apiRequestListener, map);
        task.execute();
    }

    /**
     * 分类列表	2
     */
    public static void getCategory(Context context, ApiRequestListener apiRequestListener) {
        // Session.get is called and its result is dropped, so whatever it does happens before the
        // task is built. Several methods below repeat this step.
        Session.get(context);

        HashMap<String, Object> map = new HashMap<String, Object>(1);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_CATEGORY, apiRequestListener, map);
        task.execute();
    }

    /**
     * 排行榜   6
     */
    public static void getRankList(Context context, ApiRequestListener apiRequestListener, int page) {
        Session.get(context);
        // A one-key map holds the page number; page 2 gives {page=2}.
        HashMap<String, Object> map = new HashMap<String, Object>(1);
        map.put("page", page);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_RANK_LIST, apiRequestListener, map);
        task.execute();
    }

    /**
     * 美女墙 25
     */
    public static void getSquareList(Context context, ApiRequestListener apiRequestListener, int offset, long lasttime
            , int type) {
        // The page size is fixed at 20 here, and callers cannot change it.
        final int limit = 20;
        Session.get(context);

        HashMap<String, Object> map = new HashMap<String, Object>(3);

        map.put("limit", limit);
        map.put("offset", offset);
        map.put("type", type);
        // The type picks the key for the timestamp: type 1 sends lasttime under "latesttime", type
        // 2 under "lasttime", and any other type sends no timestamp at all. For example, offset
        // 40, lasttime 1000 and type 1 give {limit=20, offset=40, type=1, latesttime=1000}. The
        // same call with type 3 sends only limit, offset and type.
        if (1 == type) {
            map.put("latesttime", lasttime);
        } else if (2 == type) {
            map.put("lasttime", lasttime);
        }

        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_SQUARELIST, apiRequestListener, map);
        task.execute();
    }

    /**
     * 搜索   7
     */
    public static void getSeach(Context context, ApiRequestListener apiRequestListener, int page, String word) {
        Session.get(context);

        // The search word is passed as given, with no trimming or empty check, beside the page
        // number.
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("page", page);
        map.put("word", word);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_SEARCH, apiRequestListener, map);
        task.execute();
    }

    /**
     * 搜索热词   22
     */
    public static void getSearchHotWords(Context context, ApiRequestListener apiRequestListener) {
        Session.get(context);
        // Hot words take no parameters, so an empty map goes out with action 22.
        HashMap<String, Object> map = new HashMap<String, Object>(1);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_SEARCHHOTWORDS, apiRequestListener, map);
        task.execute();
    }

    /**
     * 获取单个分类的列表	3
     */
    public static void getAllByCategory(Context context, ApiRequestListener apiRequestListener, String pid, int page,
                                        String type) {
        Session.get(context);

        // Sends pid, page and type. Here type is a String, unlike the int type in getSquareList.
        HashMap<String, Object> map = new HashMap<String, Object>(3);
        map.put("pid", pid);
        map.put("page", page);
        map.put("type", type);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_ALL_CATEGORY, apiRequestListener, map);
        task.execute();
    }

    /**
     * 检查游戏更新列表	10
     */
    public static void getAllMyGame(Context context, ApiRequestListener apiRequestListener, String version) {
        Session.get(context);

        HashMap<String, Object> map = new HashMap<String, Object>(1);
        // Sends the caller's version string under "version" with action 10, the library update
        // check.
        map.put("version", version);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_CHECK_MYGAME, apiRequestListener, map);
        task.execute();
    }

    /**
     * 客户端检测游戏中心的游戏列表	16
     *
     * @param localVersion 本地游戏库版本
     * @param localCount   本地游戏数量
     */
    public static void checkGameLibraryStatus(Context context, ApiRequestListener apiRequestListener, String localVersion,
                                              int localCount) {
        // The local library version and game count go under "version" and "count". This method
        // skips the Session.get call that getAllMyGame makes.
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("version", localVersion);
        map.put("count", localCount);

        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_CHECK_LIBRARY, apiRequestListener, map);
        task.execute();
    }

    /**
     * 用户注册	14
     */
    public static void registerUser(Context context, ApiRequestListener apiRequestListener, String username,
                                    String nickname, String password) {
        // Username, nickname and password go in as given. Action 14 resolves to the HTTPS passport
        // host rather than the http base URL.
        HashMap<String, Object> map = new HashMap<String, Object>(3);
        map.put("username", username);
        map.put("nickname", nickname);
        map.put("password", password);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_REGISTER_USER, apiRequestListener, map);
        task.execute();
    }

    /**
     * 获取用户信息	11
     */
    public static void getUserInfo(Context context, ApiRequestListener apiRequestListener, String accessToken,
                                   String from) {
        // The only map in this class typed String to String. Both values are strings, and it is
        // still handed to the same ApiAsyncTask constructor as the Object-valued maps.
        HashMap<String, String> map = new HashMap<String, String>(2);
        map.put("accessToken", accessToken);
        map.put("from", from);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_USERINFO, apiRequestListener, map);
        task.execute();
    }

    /**
     * 更新用户信息	12
     */
    public static void updateUserInfo(Context context, ApiRequestListener apiRequestListener, String accessToken,
                                      UserInfo userInfo) {
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("accessToken", accessToken);
        // The whole UserInfo object goes in as one map value and is not split into fields here.
        map.put("userInfo", userInfo);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_UPDATE_USERINFO, apiRequestListener, map);
        task.execute();
    }

    /**
     * 修改用户头像	13
     */
    public static void updateAvatar(Context context, ApiRequestListener apiRequestListener, String accessToken,
                                    File avatarFile) {
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("accessToken", accessToken);
        // The avatar is stored as the File object itself; the map holds no bytes and no path
        // string.
        map.put("avatarFile", avatarFile);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_UPDATE_AVATAR, apiRequestListener, map);
        task.execute();
    }

    /**
     * 专题列表	17
     */
    public static void getSpecialPageList(Context context, ApiRequestListener apiRequestListener, int page) {
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // Only the page number is sent; action 17 is the special-topic list.
        map.put("page", page);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_SPECIALPAGELIST, apiRequestListener, map);
        task.execute();
    }

    /**
     * 综合性专题	21
     */
    public static void getGeneralPageDetailList(Context context, ApiRequestListener apiRequestListener, int start,
                                                int limit) {
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // Paging here uses start and limit rather than page. Both are stored as boxed Integers,
        // for example {start=0, limit=10}.
        map.put("start", start);
        map.put("limit", limit);
        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_GENERALDETAILLIST, apiRequestListener, map);
        task.execute();
    }

    /**
     * 专题详情	18
     */
    public static void getSpecialPageDetail(Context context, ApiRequestListener apiRequestListener, int page,
                                            String specialId) {
        HashMap<String, Object> map = new HashMap<String, Object>(6);
        map.put("page", page);
        // The special-topic id goes under "uid", the same key the product detail call uses for a
        // product id.
        map.put("uid", specialId);

        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_SPECIALPAGEDETAIL, apiRequestListener, map);
        task.execute();
    }

    /**
     * 用户操作	19
     */
    public static void postUserOpt(Context context, ApiRequestListener apiRequestListener, String token, int opttype) {
        HashMap<String, Object> map = new HashMap<String, Object>(6);
        map.put("token", token);
        // opttype is converted to a string, so 3 becomes "3". The other int parameters in this
        // class are stored as boxed Integers instead.
        map.put("opttype", String.valueOf(opttype));

        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_POST_USEROPT, apiRequestListener, map);
        task.execute();
    }

    /**
     * 用户操作	19
     */
    public static void postUserOpt(Context context, ApiRequestListener apiRequestListener, String token, int opttype,
                                   String relationid) {
        HashMap<String, Object> map = new HashMap<String, Object>(6);
        map.put("token", token);
        map.put("opttype", String.valueOf(opttype));
        // Matches the two-argument overload, except that relationid is also sent under "extra".
        // Both overloads use action 19.
        map.put("extra", relationid);

        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_POST_USEROPT, apiRequestListener, map);
        task.execute();
    }


    /**
     * ============================ 收藏 ========================================
     */

    /**
     * 收藏  列表
     */
    public static void getCollectList(Context context, ApiRequestListener apiRequestListener,
                                      String token, int offset, int count) {
        HashMap<String, Object> map = new HashMap<String, Object>(6);
        // The collect list pages with offset and count, and the token goes in the map under
        // "token". The URL for action 28 ends in a "token=" parameter with no value.
        map.put("token", token);
        map.put("offset", offset);
        map.put("count", count);

        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_USER_COLLECT_LIST, apiRequestListener, map);
        task.execute();
    }

    /**
     * 收藏 移除
     */
    public static void removeCollect(Context context, ApiRequestListener apiRequestListener,
                                     String token, String imgUrl) {
        HashMap<String, Object> map = new HashMap<String, Object>(6);
        // Remove, add and check all build the same {token, img} map. Only the action id (31, 30 or
        // 29), and with it the action= value in the URL, tells the requests apart.
        map.put("token", token);
        map.put("img", imgUrl);

        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_USER_COLLECT_REMOVE, apiRequestListener, map);
        task.execute();
    }

    /**
     * 收藏 添加
     */
    public static void addCollect(Context context, ApiRequestListener apiRequestListener,
                                  String token, String imgUrl) {
        HashMap<String, Object> map = new HashMap<String, Object>(6);
        // Action 30 selects the URL with action=add.
        map.put("token", token);
        map.put("img", imgUrl);

        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_USER_COLLECT_ADD, apiRequestListener, map);
        task.execute();
    }

    /**
     * 收藏 检查
     */
    public static void getCheckCollect(Context context, ApiRequestListener apiRequestListener,
                                       String token, String imgUrl) {
        HashMap<String, Object> map = new HashMap<String, Object>(6);
        // Action 29 selects the URL with action=check.
        map.put("token", token);
        map.put("img", imgUrl);

        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_USER_COLLECT_CHECK, apiRequestListener, map);
        task.execute();
    }

    /**
     * 美女图收藏,同一张美女图有多少人收藏
     */
    public static void getBeautyImageCount(Context context, ApiRequestListener apiRequestListener, String imgUrl) {
        HashMap<String, Object> map = new HashMap<String, Object>(6);
        // The count lookup sends only the image URL, under "img", and needs no token from the
        // caller.
        map.put("img", imgUrl);

        ApiAsyncTask task = new ApiAsyncTask(context, ACTION_GET_IMAGE_COLLECTED_COUNT, apiRequestListener, map);
        task.execute();
    }

}
