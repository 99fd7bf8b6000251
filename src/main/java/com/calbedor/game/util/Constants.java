/*
 * Shared constants for the game client: preference file names and keys, intent extra keys, status
 * and login-type codes, user-action codes, event names and download-source tags. Interface fields
 * are implicitly public, static and final. Each one here is a primitive or String with a constant
 * initializer, so the compiler copies its value into every class that uses it. After changing a
 * value, recompile every user of that value, or stale copies will stay in the compiled classes.
 */
package com.calbedor.game.util;

/**
 * A class that implements this interface can use these names without qualification. Others refer
 * to them as Constants.NAME.
 */
public interface Constants {
	public static final String TAG = "calbedor";

	public static final String SID = "0";
	public static final int EVERY_PAGE_ELEMENTS_NUM = 2;
	public static final int PAGE_SIZE = 20;

	public static final String ROOT_DIR = "calbedor";
	/**
	 * This is built from ROOT_DIR and so resolves to "calbedor/.cache". It is still a compile-time
	 * constant, so a change to ROOT_DIR also requires recompiling the classes that use this one.
	 */
	public static final String IMAGE_CACHE_DIR = ROOT_DIR + "/.cache";
	public static final int PROGRESSBAR_WAIT = 3;
	public static final String KEY_PLACEHOLDER = "place_holder";
	/**
	 * These status codes are not contiguous. NORMAL is 0 and PENDING is 1, then the values jump to
	 * DOWNLOADED 9, UPDATE 10 and INSTALLED 11. Nothing is defined here for 2 through 8.
	 */
	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_DOWNLOADED = 9;
	public static final int STATUS_UPDATE = 10;

	public static final int STATUS_INSTALLED = 11;
	public static final String SEARCHING = "搜索中,请稍候...";

	// 个人资料常量定义
	public static final int AVATAR_PIX_SIZE = 140;

	/**
	 * These are four distinct codes, not combinable bit flags. For example, 0x3 equals 0x1 | 0x2,
	 * so OR-ing OPENGAME with DOWNLOADNGAME yields the same value as STARTAPP.
	 */
	public static final int USERACTION_OPENGAME = 0x1;
	public static final int USERACTION_DOWNLOADNGAME = 0x2;
	public static final int USERACTION_STARTAPP = 0x3;
	public static final int USERACTION_ADDCOMMENT = 0x4;

	public static final String EVENT_DOWNLOAD_ACTION = "download_action";
	public static final String EVENT_DOWNLOAD_LIST_ACTION = "download_list_action";
	public static final String EVENT_SEARCH_ACTION = "search_action";

	public static final String DOWNLOAD_CLICK_PATH = "download_click_path";
	/**
	 * Account type string for the app's own account. The two below are the token and openid type
	 * strings.
	 */
	public static final String ACCOUNT_TYPE = "com.calbedor.gamecenter.account";
	public static final String AUTHTOKEN_TYPE = "com.morncloud.authtoken";
	public static final String OPENID_TYPE = "com.morncloud.openid.type";

	/**
	 * This value contains spaces and mixed case, so any comparison must match it exactly.
	 */
	public static final String LOCAL_ACCOUNT_TYPE = "Local Phone Account";
	public static final String PREFERENCE_USERINFO = "userinfo";
	public static final String PREFERENCE_USERSETTING = "config";

	/**
	 * The preference key stored for this setting is "autopost", which does not match the
	 * constant's name.
	 */
	public static final String SETTING_NOTIFY = "autopost";
	public static final String SETTING_DATAWORKDOWNLOAD = "dataworkdownload";
	
	public static final String PREFERENCE_BONUS = "bonus";
	public static final String PLAYER_WEAL_BROWSE = "player_weal_browse";
	public static final String PLAYER_WEAL_BROWSE_TIME = "player_weal_browse_time";
	public static final String WEAL_COLLECT_BROWSE = "weal_collect_browse";
	public static final String WEAL_COLLECT_BROWSE_TIME = "weal_collect_browse_time";

	/**
	 * Login-type codes run contiguously from 0 to 4, one per sign-in option.
	 */
	public static final int LOGINTYPE_CALBEDOR = 0;
	public static final int LOGINTYPE_SINA = 1;
	public static final int LOGINTYPE_QQ = 2;
	public static final int LOGINTYPE_RENREN = 3;
	public static final int LOGINTYPE_NETEASY = 4;

	// extra for intent
	public static final String EXTRA_SCREENSHOT_ID = "extra.screenshot.id";

	public static final String EXTRA_HOME_DATA = "extra.home.data";
	public static final String EXTRA_HOME_DATA_TOP = "extra.home.data.top";
	public static final String EXTRA_PRDUCT_DETAIL = "extra.product.detail";

	public static final String KEY_PRODUCT_INFO = "info";
	public static final String KEY_PRODUCT_PRICE = "price";
	public static final String KEY_PRODUCT_ID = "p_id";
	public static final String KEY_COMMENT_AUTHOR = "author";
	public static final String KEY_COMMENT_BODY = "comment";
	public static final String KEY_COMMENT_DATE = "date";

	public static final String PRODUCT_DETAIL = "product_detail";
	public static final String TOP_BAR = "top_bar";
	public static final String LEFT_FRAGMENT = "left_fragment";

	/**
	 * Only two download status codes are defined: 0 at start, and 1 when the download has ended
	 * without an install.
	 */
	public static final int DOWNLOAD_STATUS_START = 0;
	public static final int DOWNLOAD_STATUS_END_UNINSTALLED = 1;
	public static final String RANKLIST_GAMEDETAIL_DOWNLOAD = "ranklist_gamedetail_download";
	/**
	 * The tag values do not always mirror the constant names. This one is stored as
	 * "square_gamedetail_download", so match on the constant rather than a string built from its
	 * name.
	 */
	public static final String SQUARELIST_GAMEDETAIL_DOWNLOAD = "square_gamedetail_download";
	public static final String SEARCHLIST_DOWNLOAD = "searchlist_download";
	public static final String SEARCHLIST_GAMEDETAIL_DOWNLOAD = "searchlist_gamedetail_download";
	public static final String SPECIALLIST_DOWNLOAD = "speciallist_download";
	public static final String SPECIALLIST_GAMEDETAIL_DOWNLOAD = "speciallist_gamedetail_download";
	public static final String MSGPUSH_SPECIALLIST_DOWNLOAD = "msgpush_speciallist_download";
	public static final String MSGPUSH_SPECIALLIST_GAMEDETAIL_DOWNLOAD = "msgpush_speciallist_gamedetail_download";
	public static final String MSGPUSH_GAMEDETAIL_DOWNLOAD = "msgpush_gamedetail_download";

	public static final String RANKLIST_DOWNLOAD= "ranklist_download";

	public static final String LEFTFRAGMENT_CLASSICS_DOWNLOAD = "leftfragment_classics_download";
	public static final String LEFTFRAGMENT_CLASSICS_GAMEDETAIL_DOWNLOAD = "leftfragment_classics_gamedetail_download";

	public static final String CLASSIFY_HOTTEST_DOWNLOAD = "classify_hottest_download";
	public static final String CLASSIFY_HOTTEST_GAMEDETAIL_DOWNLOAD = "classify_hottest_gamedetail_download";
	public static final String CLASSIFY_NEWEST_DOWNLOAD = "classify_newest_download";
	public static final String CLASSIFY_NEWEST_GAMEDETAIL_DOWNLOAD = "classify_newest_gamedetail_download";


	public static final String GREATESTGAME_GAMEDETAIL_DOWNLOAD = "greatestgame_gamedetail_download";
	public static final String GREATESTGAME_SPECIALLIST_GAMEDETAIL_DOWNLOAD = "greatestgame_speciallist_gamedetail_download";
	public static final String GREATESTGAME_SPECIALLIST_DOWNLOAD = "greatestgame_speciallist_download";

	/**
	 * Both HOTWORDS values begin with "hotwods". Any code that compares against these tags must
	 * use that exact stored string.
	 */
	public static final String HOTWORDS_SEARCHLIST_GAMEDETAIL_DOWNLOAD = "hotwods_searchlist_gamedetail_download";
	public static final String HOTWORDS_SEARCHLIST_DOWNLOAD = "hotwods_searchlist_download";

	public static final String RELATEDRECOMMEND_GAMEDETAIL_DOWNLOAD = "relatedrecommend_gamedetail_download";
	/**
	 * Key stored as "is_checked".
	 */
	public static final String INSTALL_APP_IS_CHECKED = "is_checked";

}
