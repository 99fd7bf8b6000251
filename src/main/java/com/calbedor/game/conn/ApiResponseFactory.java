/*
 * Turns raw server response strings into model objects for the market client, keyed by an integer
 * action code. getResponse is the single entry point: it switches on the action, hands the string
 * to one private parser, catches anything thrown, logs the outcome and returns the parsed value as
 * a plain Object. Callers must cast that value to the type the action's parser produces. Many
 * parsers return null on empty or malformed input, several return partly filled objects or lists,
 * and a few pass the string through unchanged. The one side effect besides logging and console
 * output is that the normal image-list parser stores the response's timestamp in shared
 * preferences.
 */
package com.calbedor.game.conn;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calbedor.game.modle.Category;
import com.calbedor.game.modle.Comment;
import com.calbedor.game.modle.GameDetail;
import com.calbedor.game.modle.GoodGameObject;
import com.calbedor.game.modle.ImageInfo;
import com.calbedor.game.modle.MyAccount;
import com.calbedor.game.modle.MyGameDetail;
import com.calbedor.game.modle.ProductDetail;
import com.calbedor.game.modle.RelatedGame;
import com.calbedor.game.modle.SpecialPage;
import com.calbedor.game.modle.SquareObject;
import com.calbedor.game.modle.UserInfo;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.game.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so each call works only on the input it is given.
 */
public class ApiResponseFactory {

	/**
	 * Returns whatever the chosen parser returns, or null if that parser throws, because the catch
	 * leaves result at null. functionName only labels the log lines. For the four collect actions
	 * and the default branch it stays empty, and those branches return the response string as
	 * given. The Context is used only by the two image-list actions.
	 */
	public static Object getResponse(Context context,int action, String response) {
		Object result = null;
		String functionName = "";
		try {
			switch (action) {
			case MarketAPI.ACTION_GET_HOME_RECOMMEND: {
				functionName = "ACTION_GET_HOME_RECOMMEND";
				result = parseProductList(response);
				break;
			}
			case MarketAPI.ACTION_GET_PRODUCT_DETAIL: {
				functionName = "ACTION_GET_PRODUCT_DETAIL";
				result = parseProductDetail(response);
				break;
			}
			case MarketAPI.ACTION_GET_CATEGORY: {
				functionName = "ACTION_GET_CATEGORY";
				result = parseCategory(response);
				break;
			}
			case MarketAPI.ACTION_GET_ALL_CATEGORY: {
				functionName = "ACTION_GET_ALL_CATEGORY";
				result = parseAllByCategory(response);
				break;
			}
			case MarketAPI.ACTION_GET_COMMENTS: {
				functionName = "ACTION_GET_COMMENTS";
				result = parseComments(response);
				break;
			}
			case MarketAPI.ACTION_ADD_COMMENT: {
				functionName = "ACTION_ADD_COMMENT";
				result = addComment(response);
				break;
			}
			case MarketAPI.ACTION_GET_RANK_LIST: {
				functionName = "ACTION_GET_RANK_LIST";
				result = parseRankByCategory(response);
				break;
			}
			case MarketAPI.ACTION_SEARCH: {
				functionName = "ACTION_SEARCH";
				result = parseSerch(response);
				break;
			}
			case MarketAPI.ACTION_FEEDBACK: {
				functionName = "ACTION_FEEDBACK";
				result = parseFeedback(response);
				break;
			}
			case MarketAPI.ACTION_CHECK_UPGRADE: {
				functionName = "ACTION_CHECK_UPGRADE";
				result = parseCheckUpdate(response);
				break;
			}
			case MarketAPI.ACTION_CHECK_MYGAME: {
				functionName = "ACTION_CHECK_MYGAME";
				result = getMyGame(response);
				break;
			}
			case MarketAPI.ACTION_GET_USERINFO: {
				functionName = "ACTION_GET_USERINFO";
				result = getUserInfo(response);
				break;
			}
			case MarketAPI.ACTION_UPDATE_USERINFO: {
				functionName = "ACTION_UPDATE_USERINFO";
				result = updateUserInfo(response);
				break;
			}
			case MarketAPI.ACTION_UPDATE_AVATAR: {
				functionName = "ACTION_UPDATE_AVATAR";
				result = updateUserAvatar(response);
				break;
			}
			case MarketAPI.ACTION_REGISTER_USER: {
				functionName = "ACTION_REGISTER_USER";
				result = registerUser(response);
				break;
			}
			case MarketAPI.ACTION_CHECK_LIBRARY: {
				functionName = "ACTION_CHECK_LIBRARY";
				result = checkLibrary(response);
				break;
			}case MarketAPI.ACTION_GET_SPECIALPAGELIST: {
				functionName = "ACTION_GET_SPECIALPAGELIST";
				result = parseSpecialPageList(response);
				break;
			}
			case MarketAPI.ACTION_GET_SPECIALPAGEDETAIL :{
				functionName = "ACTION_GET_SPECIALPAGEDETAIL";
				result = parseSpecialPageDetail(response);
				break;
			}
			case MarketAPI.ACTION_POST_USEROPT : {
				functionName = "ACTION_POST_USEROPT";
				result = parsePostUserOptResponse(response);
				break;
			}
			case MarketAPI.ACTION_POST_USERACCOUNT : {
				functionName = "ACTION_POST_USERACCOUNT";
				result = parsePostUserAccountResponse(response);
				break;
			}
			case MarketAPI.ACTION_GET_GENERALDETAILLIST : {
				functionName = "ACTION_GET_GENERALDETAILLIST";
				result = parseGenralDetailResponse(response);
				break;
			}
			
			case MarketAPI.ACTION_GET_SEARCHHOTWORDS : {
				functionName = "ACTION_GET_SEARCHHOTWORDS";
				result = parseSearchHotWords(response);
				break;
			}
			case MarketAPI.ACTION_GET_RELATEDGAME : {
				functionName = "ACTION_GET_RELATEDGAME";
				result = parseRelatedGame(response);
				break;
			}
			case MarketAPI.ACTION_GET_PHONE_LEVEL : {
				functionName = "ACTION_GET_PHONE_LEVEL";
				result = parsePhoneLevelResponse(response);
				break;
			}
			case MarketAPI.ACTION_GET_SQUARELIST : {
				functionName = "ACTION_GET_SQUARELIST";
				result = parseSquareResponse(response);
				break;
			}
			// These four collect actions return the raw response string unparsed and leave
			// functionName empty.
			case MarketAPI.ACTION_GET_USER_COLLECT_CHECK :
			case MarketAPI.ACTION_GET_USER_COLLECT_ADD :
			case MarketAPI.ACTION_GET_USER_COLLECT_REMOVE:
			case MarketAPI.ACTION_GET_IMAGE_COLLECTED_COUNT:
				result = response;
				break;	
			case MarketAPI.ACTION_GET_WEALLIST : {
				functionName = "ACTION_GET_WEALLIST";
				// Both image-list actions share one parser, which checks the action code again to
				// pick the normal or the random variant. Only the normal variant uses the Context.
				result = parseWealResponse(context,response,action);
				break;
			}case MarketAPI.ACTION_GET_WEALLIST_RANDOM : {
				functionName = "ACTION_GET_WEALLIST_RANDOM";
				result = parseWealResponse(context,response,action);
				break;
			}	case MarketAPI.ACTION_GET_USER_COLLECT_LIST : {
				functionName = "ACTION_GET_USER_COLLECT_LIST";
				result = parseCollectResponse(response);
				break;
			}
			default:
				result = response;
				break;
			}
		} catch (Exception e) {
			// Catches whatever the parsers let escape, for example the NullPointerException raised
			// when a null response reaches parsePostUserOptResponse. result then stays null.
			Log.i(functionName + " has XmlPullParserException", "" + e);
		}
		// Logs the result's toString, so a parsed list is stringified on every call.
		if (result != null) {
			Log.i(functionName + "'s Response is : " + result.toString(), "");
		} else {
			Log.i(functionName + "'s Response is null", "");
		}
		return result;
	}

	/**
	 * Wraps parseAccountBean so that an empty response, or any missing or mistyped field, becomes
	 * null instead of an exception.
	 */
	private static Object parsePostUserAccountResponse(String response) {

		Object result = null;
		if (!StringUtils.isEmpty(response)) {
			try {
				result = parseAccountBean(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * Public so that other code can parse an account object directly. Every key is read with
	 * getInt or getString, so one absent or non-numeric field aborts the whole parse with
	 * JSONException. No field has a default.
	 */
	public static MyAccount parseAccountBean(String response) throws JSONException {
		JSONObject obj = new JSONObject(response);
		MyAccount myAccount = new MyAccount();
		myAccount.setAddComment(obj.getInt("addComment"));
		myAccount.setGameCoin(obj.getInt("gameCoin") );
		myAccount.setGameLevel(obj.getInt("gameLevel") );
		myAccount.setStartApp(obj.getInt("startApp") );
		myAccount.setGameNextLevelExp(obj.getInt("gameNextLevelExp") );
		myAccount.setStartAppTotal(obj.getInt("startAppTotal") );
		myAccount.setDownloadGame(obj.getInt("downloadGame") );
		myAccount.setOpenGameTotal(obj.getInt("openGameTotal") );
		myAccount.setOpenGame(obj.getInt("openGame") );
		myAccount.setGameExp(obj.getInt("gameExp") );
		myAccount.setDownloadGameTotal(obj.getInt("downloadGameTotal") );
		myAccount.setGameTitle(obj.getString("gameTitle") );
		myAccount.setAddCommentTotal(obj.getInt("addCommentTotal") );
		return myAccount;

	}

	/**
	 * Expects a top-level JSON array. Only null is filtered up front; an empty string fails in the
	 * JSONArray constructor and yields null.
	 */
	private static Object parseSquareResponse(String response) {

		Object result = null;
		if (response != null) {
			try {
				JSONArray jsonArray = new JSONArray(response);
				result = getSquareList(jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * The collect list shares the random image-list format, so it reuses getWealListRandom, which
	 * writes nothing to preferences.
	 */
	private static Object parseCollectResponse(String response) {
		Object result = null;
		if (!StringUtils.isEmpty(response)) {
			try {
				JSONObject jsonObj = new JSONObject(response);

				result = getWealListRandom(jsonObj);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}
	/**
	 * Any action code other than the two image-list codes leaves result null, even when the JSON
	 * is valid.
	 */
	private static Object parseWealResponse(Context context,String response,int action) {
		Object result = null;
		if (!StringUtils.isEmpty(response)) {
			try {
				JSONObject jsonObj = new JSONObject(response);

				if (MarketAPI.ACTION_GET_WEALLIST == action) {
					result = getWealListNormal(context,jsonObj);
				} else if (MarketAPI.ACTION_GET_WEALLIST_RANDOM == action) {
					result = getWealListRandom(jsonObj);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	
	
	/**
	 * optString yields an empty string rather than throwing when modelLevel is absent. Null comes
	 * back only for an empty response or unparsable JSON.
	 */
	private static Object parsePhoneLevelResponse(String response) {
		Object result = null;
		if (!StringUtils.isEmpty(response)) {
			try {
				JSONObject jsonObj = new JSONObject(response);
				result = jsonObj.optString("modelLevel");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}
	
	/**
	 * Succeeds only when the text is exactly true after every newline, carriage return and
	 * vertical bar is removed, because the character class also matches the pipe. For example
	 * "true\r\n" becomes "true" and yields Boolean.TRUE, while "TRUE" or a JSON object yields
	 * null. A null response throws NullPointerException at replaceAll, and getResponse catches it.
	 */
	private static Object parsePostUserOptResponse(String response) {

		Object result = null;
		response = response.replaceAll("[\\n|\\r]", "");
		if("true".equals(response)){
			result = Boolean.valueOf(true);
		}
		return result;
	}

	/**
	 * Parses a top-level array of games in the short card shape read by getProductDetailList. A
	 * malformed array gives null.
	 */
	private static Object parseGenralDetailResponse(String response) {
		ArrayList<ProductDetail> detailList = null;
		if (response != null) {
			try {
				JSONArray generalJsonArray = new JSONArray(response);
				detailList = getProductDetailList(generalJsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return detailList;

	}
	private static Object parseRelatedGame(String response) {
		Object result = null;
		if (!StringUtils.isEmpty(response)) {
			try {
				JSONArray jsonArray = new JSONArray(response);
				result = getRelatedGame(jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}
	/**
	 * Builds related games from name, icon and uid. An empty array gives null rather than an empty
	 * list, and one bad element discards the whole list by returning null.
	 */
	private static ArrayList<RelatedGame> getRelatedGame(JSONArray jsonArray){
		ArrayList<RelatedGame> relatedGameList = null;
		if (jsonArray != null && jsonArray.length() > 0) {
			relatedGameList = new ArrayList<RelatedGame>();

			int size = jsonArray.length();
			for (int i = 0; i < size; i++) {
				try {
					RelatedGame relatedGame = new RelatedGame();
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					relatedGame.setName(jsonObj.getString("name"));
					relatedGame.setIconUrl(jsonObj.getString("icon"));
					relatedGame.setUid(jsonObj.getString("uid"));
					relatedGameList.add(relatedGame);
				} catch (Exception e) {
					return null;
				}
			}
		}
		return relatedGameList;
	}

	
	/**
	 * Hot words arrive as an array of objects, and only the name field of each is collected.
	 * getSearchHotwords handles the empty and failure cases.
	 */
	private static Object parseSearchHotWords(String response) {
		Object result = null;
		if (!StringUtils.isEmpty(response)) {
			try {
				JSONArray jsonArray = new JSONArray(response);
				result = getSearchHotwords(jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * 解析专题详情
	 * 
	 * @param response
	 * @return
	 */
	private static Object parseSpecialPageDetail(String response) {
		// Returns a map with two keys. specialpage holds the parsed SpecialPage with its games,
		// and nomore holds the paging flag. Every field of the topic and of each game is required,
		// so any gap makes the method log the error and return null.
		Object result = null;
		if (StringUtils.isEmpty(response))
			return null;

		try {
			JSONObject obj = new JSONObject(response);
			result =  new HashMap<String, Object>();
			SpecialPage sp = new SpecialPage();
			sp.setBigImageUrl(obj.getString("icon"));
			sp.setPublishDate(obj.getString("createTime"));
			sp.setTitle(obj.getString("name"));
			sp.setIntroduce(obj.getString("introduce"));

			JSONArray games = obj.getJSONArray("games");
			if (games != null) {
				List<ProductDetail> gameList = new ArrayList<ProductDetail>(games.length());
				int length = games.length();
				for (int i = 0; i < length; i++) {
					JSONObject game = games.getJSONObject(i);
					ProductDetail p = new ProductDetail();
					p.setPid(game.getString("uid"));
					p.setIconUrl(game.getString("icon"));
					p.setFilePath(game.getString("downloadURL"));
					p.setName(game.getString("name"));
					p.setCommentsCount(game.getInt("commentCounts"));
					p.setAppSize(game.getInt("appsize"));
					p.setPackageName(game.getString("package"));
					p.setSummary(game.getString("summary"));
					p.setScore(game.getString("score"));
					p.setModelLevel(game.getInt("modelLevel"));
					gameList.add(p);
				}
				sp.setGameList(gameList);
			}
			((HashMap<String, Object>)result).put("specialpage", sp);
		    // nomore is true when the number of games returned differs from pageSize. With
		    // pageSize 10, a page of 7 games gives true and a full page of 10 gives false.
		    int pageSize = obj.getInt("pageSize");
		    if(sp.getGameList() == null || sp.getGameList().size() != pageSize){
		    	((HashMap<String, Object>)result).put("nomore", true);
		    }else{
		    	((HashMap<String, Object>)result).put("nomore", false);
		    }

		} catch (Exception e) {
			Log.e("calbedor", e.getMessage(), e);
			result = null;
		}
		return result;
	}

	/**
	 * 专题列表解析
	 * 
	 * @param response
	 * @return
	 */
	private static Object parseSpecialPageList(String response) {
		// Returns a map that holds pagesize, copied from the response's pageSize. The map holds a
		// list key, with one SpecialPage per entry, only when the list has entries, so callers
		// must allow for that key being absent. A missing field, or a list value that is not an
		// array, is caught and logged, and the result becomes null.
		Object result = null;
		if (StringUtils.isEmpty(response))
			return null;

		try {
			JSONObject obj = new JSONObject(response);
			result =  new HashMap<String, Object>();
			((HashMap<String, Object>)result).put("pagesize", obj.getInt("pageSize"));
			JSONArray dataList = (JSONArray) obj.get("list");

			if (dataList != null && dataList.length() != 0) {
				
				
				List<SpecialPage> pageDatas = new ArrayList<SpecialPage>(dataList.length());
				for (int i = 0; i < dataList.length(); i++) {
					JSONObject jsonObj = dataList.getJSONObject(i);
					SpecialPage sp = new SpecialPage();
					sp.setBigImageUrl(jsonObj.getString("icon"));
					// Counts arrive as integers but are stored as strings; for example gameCount
					// 12 becomes "12".
					sp.setGameCount(jsonObj.getInt("gameCount") + "");
					sp.setGameHeat(jsonObj.getInt("hotScore") +"");
					sp.setPublishDate(jsonObj.getString("createTime"));
					sp.setTitle(jsonObj.getString("name"));
					sp.setType(jsonObj.getInt("type"));
					sp.setUid(jsonObj.getString("uid"));

					pageDatas.add(sp);
				}
				((HashMap<String, Object>)result).put("list", pageDatas);
			}

		} catch (Exception e) {
			Log.e("calbedor", e.getMessage(), e);
			result = null;
		}
		return result;
	}

	/**
	 * Any response containing the text false anywhere gives Boolean.FALSE, so a JSON object with a
	 * false value gives FALSE just as the bare word does. Any other non-empty text gives TRUE, and
	 * null or empty text gives null.
	 */
	private static Object checkLibrary(String response) {
		if (TextUtils.isEmpty(response))
			return null;

		if (response.contains("false"))
			return Boolean.valueOf(false);

		return Boolean.valueOf(true);
	}

	/**
	 * Starts from an empty JSONObject, so a null, empty or unparsable response returns an empty
	 * object instead of null. Otherwise the caller receives the parsed JSON as is.
	 */
	private static JSONObject updateUserInfo(String response) {
		JSONObject obj = new JSONObject();
		if (response != null && !response.equals("")) {
			try {
				obj = new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}

	/**
	 * Returns a primitive boolean that getResponse boxes. A missing or non-boolean result field,
	 * or bad JSON, gives false, the same as an explicit false.
	 */
	private static boolean updateUserAvatar(String response) {
		boolean result = false;
		if (response != null && !response.equals("")) {
			try {
				JSONObject obj = new JSONObject(response);
				if (obj != null) {
					boolean istrue = obj.getBoolean("result");
					if (istrue) {
						result = true;
					} else {
						result = false;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Builds a MyGameDetail from version and a data array whose entries use the short keys v, p
	 * and dl. The object is created before the loop, but the list is attached only after it. So a
	 * failure inside the loop returns the object with its version set and no list, while a failure
	 * before that, such as a missing version, returns null.
	 */
	private static Object getMyGame(String response) {
		MyGameDetail result = null;
		if (response != null && !response.equals("")) {
			List<GameDetail> mygames = new ArrayList<GameDetail>();
			try {
				JSONObject obj = new JSONObject(response);
				if (obj != null) {
					String dateVersion = obj.getString("version");
					result = new MyGameDetail();
					result.setDateverison(dateVersion);
					JSONArray jsonArray = obj.getJSONArray("data");
					int iSize = jsonArray.length();
					for (int i = 0; i < iSize; i++) {
						GameDetail mygame = new GameDetail();
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						mygame.setVerison(jsonObj.getString("v"));
						mygame.setPackagerName(jsonObj.getString("p"));
						mygame.setUrl(jsonObj.getString("dl"));
						mygames.add(mygame);
					}
					result.setMygameDetailList(mygames);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns the fixed success message when result is true and the server's error text otherwise.
	 * If result is missing, or error is missing when result is false, null is returned.
	 */
	private static String addComment(String response) {
		String result = null;
		if (response != null && !response.equals("")) {
			try {
				JSONObject obj = new JSONObject(response);
				if (obj != null) {
					boolean istrue = obj.getBoolean("result");
					if (istrue) {
						result = "提交成功";
					} else {
						result = obj.getString("error");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Follows the same contract as addComment: the success message on true, the error text on
	 * false, null when a needed key is missing.
	 */
	private static String parseFeedback(String response) {
		String result = null;
		if (response != null && !response.equals("")) {
			try {
				JSONObject obj = new JSONObject(response);
				if (obj != null) {
					boolean istrue = obj.getBoolean("result");
					if (istrue) {
						result = "提交成功";
					} else {
						result = obj.getString("error");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Registration returns the raw response unparsed.
	 */
	private static String registerUser(String response) {
		return response;
	}

	/**
	 * Search results use the keys pkg and filesize for package name and size, while the category
	 * and rank parsers read package and appsize. The list is created before parsing, so bad JSON
	 * yields an empty list and a bad element yields only the elements parsed before it.
	 */
	private static Object parseSerch(String response) {
		List<ProductDetail> result = null;
		if (response != null && !response.equals("")) {
			result = new ArrayList<ProductDetail>();
			try {
				JSONArray jsonArray = new JSONArray(response);
				if (jsonArray != null) {
					int iSize = jsonArray.length();
					System.out.println("Size:" + iSize);
					for (int i = 0; i < iSize; i++) {
						ProductDetail productDetail = new ProductDetail();
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						productDetail.setName(jsonObj.getString("name"));
						productDetail.setPid(jsonObj.getString("uid"));
						productDetail.setIconUrl(jsonObj.getString("icon"));
						productDetail.setFilePath(jsonObj
								.getString("downloadURL"));
						productDetail.setScore(jsonObj.getString("score"));
						productDetail.setCommentsCount(jsonObj
								.getInt("commentCounts"));
						productDetail.setPackageName(jsonObj.getString("pkg"));
						productDetail.setAppSize(jsonObj.getLong("filesize"));
						productDetail.setModelLevel(jsonObj.getInt("modelLevel"));
						result.add(productDetail);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Items have the same shape as in parseRankByCategory minus the summary field. Failures
	 * produce partial results the same way as in parseSerch.
	 */
	private static Object parseAllByCategory(String response) {
		List<ProductDetail> result = null;
		if (response != null && !response.equals("")) {
			result = new ArrayList<ProductDetail>();
			try {
				JSONArray jsonArray = new JSONArray(response);
				if (jsonArray != null) {
					int iSize = jsonArray.length();
					System.out.println("Size:" + iSize);
					for (int i = 0; i < iSize; i++) {
						ProductDetail productDetail = new ProductDetail();
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						productDetail.setName(jsonObj.getString("name"));
						productDetail.setPid(jsonObj.getString("uid"));
						productDetail.setIconUrl(jsonObj.getString("icon"));
						productDetail.setFilePath(jsonObj
								.getString("downloadURL"));
						productDetail.setScore(jsonObj.getString("score"));
						productDetail.setCommentsCount(jsonObj
								.getInt("commentCounts"));
						productDetail.setPackageName(jsonObj.getString("package"));
						productDetail.setAppSize(jsonObj.getLong("appsize"));
						productDetail.setModelLevel(jsonObj.getInt("modelLevel"));
						result.add(productDetail);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Rank entries are the only product list items here that also carry summary. One missing key
	 * stops the loop and returns the entries parsed before that element.
	 */
	private static Object parseRankByCategory(String response) {
		List<ProductDetail> result = null;
		if (response != null && !response.equals("")) {
			result = new ArrayList<ProductDetail>();
			try {
				JSONArray jsonArray = new JSONArray(response);
				if (jsonArray != null) {
					int iSize = jsonArray.length();
					System.out.println("Size:" + iSize);
					for (int i = 0; i < iSize; i++) {
						ProductDetail productDetail = new ProductDetail();
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						productDetail.setName(jsonObj.getString("name"));
						productDetail.setPid(jsonObj.getString("uid"));
						productDetail.setIconUrl(jsonObj.getString("icon"));
						productDetail.setFilePath(jsonObj
								.getString("downloadURL"));
						productDetail.setScore(jsonObj.getString("score"));
						productDetail.setCommentsCount(jsonObj
								.getInt("commentCounts"));
						productDetail.setPackageName(jsonObj
								.getString("package"));
						productDetail.setSummary(jsonObj.getString("summary"));
						productDetail.setAppSize(jsonObj.getLong("appsize"));
						productDetail.setModelLevel(jsonObj.getInt("modelLevel"));
						result.add(productDetail);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Categories need uid, counts, image and name. On failure the list holds the categories read
	 * before the bad one, and bad JSON gives an empty list.
	 */
	private static Object parseCategory(String response) {
		List<Category> result = null;
		if (response != null && !response.equals("")) {
			result = new ArrayList<Category>();
			try {
				JSONArray jsonArray = new JSONArray(response);
				if (jsonArray != null) {
					int iSize = jsonArray.length();
					System.out.println("Size:" + iSize);
					for (int i = 0; i < iSize; i++) {
						Category category = new Category();
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						category.setCategoryId(jsonObj.getString("uid"));
						category.setCounts(jsonObj.getInt("counts"));
						category.setImageUrl(jsonObj.getString("image"));
						category.setName(jsonObj.getString("name"));
						result.add(category);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Comments sit in a comments array inside an object, not at the top level. Every field is
	 * required, and a failure keeps the comments already added.
	 */
	private static Object parseComments(String response) {
		List<Comment> result = null;
		if (response != null && !response.equals("")) {
			result = new ArrayList<Comment>();
			try {
				JSONObject obj = new JSONObject(response);
				if (obj != null) {
					JSONArray jsonArray = obj.getJSONArray("comments");
					int iSize = jsonArray.length();
					System.out.println("Size:" + iSize);
					for (int i = 0; i < iSize; i++) {
						Comment comment = new Comment();
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						comment.setContent(jsonObj.getString("content"));
						comment.setUid(jsonObj.getString("uid"));
						comment.setPicture(jsonObj.getString("picture"));
						comment.setCreateTime(jsonObj.getString("createTime"));
						comment.setName(jsonObj.getString("name"));
						comment.setScore(jsonObj.getInt("score"));
						comment.setLevelName(jsonObj.getString("level"));
						result.add(comment);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Fills a ProductDetail field by field, so a missing key returns a partly filled object rather
	 * than null. alias is assigned directly as a field, not through a setter.
	 */
	private static Object parseProductDetail(String response) {
		ProductDetail result = null;
		if (response != null && !response.equals("")) {
			result = new ProductDetail();
			try {
				JSONObject obj = new JSONObject(response);
				if (obj != null) {
					result.setIconUrl(obj.getString("icon"));
					result.setName(obj.getString("name"));
					result.setScore(obj.getString("score"));
					result.setPackageName(obj.getString("package"));
					result.alias = obj.getString("alias");
					result.setDeveloper(obj.getString("developer"));
					result.setPid(obj.getString("uid"));
					result.setFilePath(obj.getString("downloadURL"));
					result.setCommentsCount(obj.getInt("commentCounts"));
					result.setIntroduce(obj.getString("introduce"));
					result.setVersionCode(obj.getString("version"));
					result.setReleaseNotes(obj.getString("releaseNotes"));
					result.setReleaseTime(obj.getString("releaseTime"));
					result.setAppSize(obj.getLong("appsize"));
					result.setModelLevel(obj.getInt("modelLevel"));
					// covers is one comma-separated string; for example "a.jpg,b.jpg" becomes two
					// entries. The same array backs both the normal and the ldpi screenshots.
					String[] screenShot = obj.getString("covers").split(",");
					result.setScreenshot(screenShot);
					result.setScreenshotLdpi(screenShot);
					// Embedded comments use the same keys as parseComments. A failure here means
					// setComments is never called on the result.
					List<Comment> comments = new ArrayList<Comment>();
					JSONArray jsonArray = obj.getJSONArray("comments");
					int iSize = jsonArray.length();
					System.out.println("Size:" + iSize);
					for (int i = 0; i < iSize; i++) {
						Comment comment = new Comment();
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						comment.setContent(jsonObj.getString("content"));
						comment.setUid(jsonObj.getString("uid"));
						comment.setPicture(jsonObj.getString("picture"));
						comment.setCreateTime(jsonObj.getString("createTime"));
						comment.setName(jsonObj.getString("name"));
						comment.setScore(jsonObj.getInt("score"));
						comment.setLevelName(jsonObj.getString("level"));
						comments.add(comment);
					}
					result.setComments(comments);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Builds the home page object from three arrays, header, focus and general, each in the short
	 * card shape. Only null is checked first. A missing array makes getJSONArray throw and turns
	 * the whole result into null, while a bad element inside one array leaves only that section
	 * null.
	 */
	private static Object parseProductList(String response) {

		GoodGameObject goodGameObject = null;

		if (response == null) {
			return goodGameObject;
		}

		goodGameObject = new GoodGameObject();

		// Logs the full response body at info level before parsing.
		Log.i("result, ", response);

		try {
			JSONObject jsonObject = new JSONObject(response);

			JSONArray headerJsonArray = jsonObject.getJSONArray("header");
			if (headerJsonArray != null) {
				goodGameObject.setHeaders(getProductDetailList(headerJsonArray));
			}

			JSONArray focusJsonArray = jsonObject.getJSONArray("focus");
			if (focusJsonArray != null) {
				goodGameObject.setFocuses(getProductDetailList(focusJsonArray));
			}

			JSONArray generalJsonArray = jsonObject.getJSONArray("general");
			if (generalJsonArray != null) {
				goodGameObject
						.setGenerals(getProductDetailList(generalJsonArray));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			goodGameObject = null;
		}

		return goodGameObject;
	}

	/**
	 * Collects non-empty name values in array order. An empty array gives null, and any element
	 * that is not an object or lacks name discards everything by returning null.
	 */
	private static ArrayList<String> getSearchHotwords(JSONArray jsonArray) {

		ArrayList<String> searchHotWordsList = null;

		if (jsonArray != null && jsonArray.length() > 0) {

			searchHotWordsList = new ArrayList<String>();

			int size = jsonArray.length();
			for (int i = 0; i < size; i++) {
				try {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					String name = jsonObj.getString("name");
					if(!StringUtils.isEmpty(name)){
						searchHotWordsList.add(name);
					}
				} catch (Exception e) {
					return null;
				}

			}
		}

		return searchHotWordsList;
	}

	/**
	 * Reads the short card shape: name, uid, image as the icon URL and summary as the long
	 * description. An empty array gives an empty list, but one bad element makes the whole list
	 * null.
	 */
	private static ArrayList<ProductDetail> getProductDetailList(
			JSONArray jsonArray) {

		ArrayList<ProductDetail> productDetailList = null;

		if (jsonArray != null) {

			productDetailList = new ArrayList<ProductDetail>();

			int size = jsonArray.length();
			for (int i = 0; i < size; i++) {
				try {
					ProductDetail productDetail = new ProductDetail();

					JSONObject jsonObj = jsonArray.getJSONObject(i);
					productDetail.setName(jsonObj.getString("name"));
					productDetail.setPid(jsonObj.getString("uid"));
					productDetail.setIconUrl(jsonObj.getString("image"));
					productDetail.setLongDescription(jsonObj
							.getString("summary"));

					productDetailList.add(productDetail);
				} catch (Exception e) {
					e.printStackTrace();
					return null;

				}

			}
		}

		return productDetailList;
	}
	/**
	 * 获取普通的
	 * 
	 * @param result
	 * @return
	 * @throws JSONException
	 */
	private static ArrayList<ImageInfo> getWealListNormal(Context context,JSONObject result)
			throws JSONException {
		
		// A response without data gives an empty list, while a data array that is present but
		// empty gives null, so callers can tell the two apart. Each element needs backgroud and
		// url as strings and width and height as integers. A cast failure or missing key discards
		// the list.
		if(!result.has("data")){
			return new ArrayList<ImageInfo>();
		}
		JSONArray jsonArray = result.getJSONArray("data");

		if (null != jsonArray) {
			int len = jsonArray.length();
			if (0 == len)
				return null;
			ImageInfo imageInfo = null;
			JSONObject jsonObject = null;
			ArrayList<ImageInfo> wealList = new ArrayList<ImageInfo>(len);
			for (int i = 0; i < len; i++) {
				try {
					jsonObject = (JSONObject) jsonArray.get(i);
					imageInfo = new ImageInfo();
					imageInfo.setBackgroudColor((String) jsonObject.get("backgroud"));
					imageInfo.setUrl((String) jsonObject.get("url"));
					imageInfo.setWidth((Integer) jsonObject.get("width"));
					imageInfo.setHeight((Integer) jsonObject.get("height"));
					wealList.add(imageInfo);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			// ts is read only after every element has parsed, and getLong throws when it is
			// absent. So a response without ts fails entirely, and parseWealResponse returns null.
			// Only a positive ts is saved: 1500 is stored, while 0 leaves the saved value
			// untouched.
			long lastid = result.getLong("ts");
			if(lastid > 0 ){
				SharedPreferencesUtils.setBeautyLastId(context, lastid);
			}
			return wealList;
		}
		return null;
	}

	/**
	 * 获取轻松一刻的list
	 * 
	 * @param jsonObj
	 * @return
	 * @throws JSONException
	 */
	private static ArrayList<ImageInfo> getWealListRandom(JSONObject jsonObj)
			throws JSONException {

		// Applies the same element rules as getWealListNormal, but reads no ts and saves nothing.
		if(!jsonObj.has("data")){
			return new ArrayList<ImageInfo>();
		}
		JSONArray jsonArray = jsonObj.getJSONArray("data");
		if (jsonArray != null) {
			int len = jsonArray.length();
			if (len <= 0)
				return null;
			ArrayList<ImageInfo> wealList = new ArrayList<ImageInfo>(
					jsonArray.length());
			for (int i = 0; i < len; i++) {
				try {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					ImageInfo imageInfo = new ImageInfo();
					imageInfo.setBackgroudColor((String) jsonObject
							.get("backgroud"));
					imageInfo.setUrl((String) jsonObject.get("url"));
					imageInfo.setWidth((Integer) jsonObject.get("width"));
					imageInfo.setHeight((Integer) jsonObject.get("height"));

					wealList.add(imageInfo);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			return wealList;
		}
		return null;
	}
	/**
	 * Each square entry needs time, action, a gameinfo object and a userinfo array. A
	 * JSONException anywhere discards the whole list. An entry whose game info lacks fields, or
	 * whose user array is empty, is still kept, with a null product or null user list.
	 */
	private static ArrayList<SquareObject> getSquareList(JSONArray jsonArray) {

		ArrayList<SquareObject> squareList = null;

		if (jsonArray != null && jsonArray.length() > 0) {

			squareList = new ArrayList<SquareObject>();

			try {
				for (int i = 0; i < jsonArray.length(); i++) {

					SquareObject squareObject = new SquareObject();

					JSONObject jsonObj = jsonArray.getJSONObject(i);
					if (jsonObj != null) {
						long time = jsonObj.getLong("time");
						String action = jsonObj.getString("action");
						squareObject.setTime(time);
						squareObject.setAction(action);
						Log.i("json", "json:" + jsonObj);
						ProductDetail productDetail = getProductDetail(jsonObj
								.getJSONObject("gameinfo"));
						squareObject.setProductDetail(productDetail);

						ArrayList<UserInfo> userInfolist = getUserInfo(jsonObj
								.getJSONArray("userinfo"));
						squareObject.setUserInfoList(userInfolist);

						squareList.add(squareObject);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		return squareList;
	}

	/**
	 * Keeps only entries that have a name; avator and comment are optional. An empty array gives
	 * null. Unlike the other parsers here, a failure returns the users collected so far rather
	 * than null.
	 */
	private static ArrayList<UserInfo> getUserInfo(JSONArray userInfoArray) {

		ArrayList<UserInfo> userinfolist = null;

		if (userInfoArray != null && userInfoArray.length() > 0) {

			userinfolist = new ArrayList<UserInfo>();
			try {
				for (int i = 0; i < userInfoArray.length(); i++) {
					JSONObject jsonObj = userInfoArray.getJSONObject(i);
					if (jsonObj != null) {
						UserInfo userInfo = new UserInfo();
						String name = jsonObj.getString("name");
						if (name != null) {
							if (jsonObj.has("avator")) {
								userInfo.setAvatar(jsonObj.getString("avator"));
							}
							if (jsonObj.has("comment")) {
								userInfo.setComment(jsonObj
										.getString("comment"));
							}
							userInfo.setNickname(name);
							userinfolist.add(userInfo);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return userinfolist;
			}
		}
		return userinfolist;
	}

	/**
	 * Game info here uses id, not uid, for the product id. A missing id, icon or name gives null.
	 */
	private static ProductDetail getProductDetail(JSONObject gameJsonObj) {
		if (gameJsonObj != null) {
			ProductDetail detail = new ProductDetail();
			try {

				detail.setPid(gameJsonObj.getString("id"));
				detail.setIconUrl(gameJsonObj.getString("icon"));
				detail.setName(gameJsonObj.getString("name"));
				return detail;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Upgrade checks return the raw response string unparsed.
	 */
	private static Object parseCheckUpdate(String response) {
		return response;
	}

	/**
	 * Reads the full profile, and every key is required. Any failure resets the result to null
	 * rather than returning a partly filled UserInfo. getResponse calls this String overload,
	 * while getSquareList uses the JSONArray overload.
	 */
	private static Object getUserInfo(String response) {

		UserInfo result = null;
		if (!TextUtils.isEmpty(response)) {
			result = new UserInfo();

			try {
				JSONObject obj = new JSONObject(response);
				if (obj != null) {
					result.setNickname(obj.getString("nickname"));
					result.setAvatar(obj.getString("avatar"));
					result.setSignature(obj.getString("signature"));
					result.setGender(obj.getString("gender"));
					result.setAvatar(obj.getString("avatar"));
					result.setLocation(obj.getString("location"));
					result.setHobby(obj.getString("gameHobby"));
					result.setCoin(obj.getInt("gameCoin"));
					result.setExp(obj.getInt("gameExp"));
					result.setLevel(obj.getInt("gameLevel"));
					result.setCreateTime(obj.getString("createTime"));
					result.setEmail(obj.getString("email"));
					result.setAge(obj.getString("age"));
				}
			} catch (JSONException e) {
				result = null;
				e.printStackTrace();
			}
		}
		return result;
	}

}
