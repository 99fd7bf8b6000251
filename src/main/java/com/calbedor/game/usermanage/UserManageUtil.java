/*
 * Keeps the signed-in account in the app-private "userinfo" SharedPreferences file and the per-day
 * bonus tallies in the "bonus" file. createAccount and saveUserInfo write to "userinfo", and
 * getToken, isLogined and getAccountInfo read it. logout empties both files. isMaxBonusToday first
 * asks isLogined, then reads and updates the "bonus" tallies, while showBonusAnimation sends the
 * stored token with the action code through MarketAPI. Every write uses commit, so it is on disk
 * when the method returns.
 */
package com.calbedor.game.usermanage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.modle.UserInfo;
import com.calbedor.game.util.Constants;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.util.MyAnimationUtil;
import com.calbedor.game.util.StringUtils;
import com.calbedor.game.widget.BonusAPIListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class UserManageUtil {
	
	//广播
    public static final String BROADCAST_INFOMODIFIED = "com.calbedor.game.userinfomodify";
	
    //用户信息的key
    public static final String TOKEN = "token";
    public static final String USERNAME = "username";
    public static final String EMAIL = "email";
    public static final String LOGINTYPE = "loginType";
    public static final String AVATAR_URL = "avatar_url";
    public static final String GENDER = "gender";
    public static final String HOBBY = "hobby";
    public static final String AGE = "age";
    public static final String LEVEL = "level";
    public static final String COIN = "coin";
    public static final String FROM_GAMECENTER = "gamecenter";
    
    //奖币操作的key
    public static final String USERACTION_PREFIX = "user_action_";
    /**
     * Key in the "bonus" file holding the yyyy-MM-dd day that the tallies under USERACTION_PREFIX
     * plus the action code belong to.
     */
    public static final String LAST_START_DATE = "last_start_date";
    
	//新建用户帐号，loginType：登录类型
	public static void createAccount(String userName, String email, String token, int loginType, Context context){
		// Overwrites only these four keys and leaves other keys in "userinfo" as they were, so
		// profile fields from an earlier account stay unless logout ran first.
		SharedPreferences prefs = context.getSharedPreferences("userinfo",Context.MODE_PRIVATE);
		Editor accountEditor = prefs.edit();
		accountEditor.putString(TOKEN, token);
		accountEditor.putString(USERNAME, userName);
		accountEditor.putInt(LOGINTYPE, loginType);
		accountEditor.putString(EMAIL, email);
		accountEditor.commit();
	}
	
	//新建用户帐号，loginType：登录类型，默认为0
	public static void createAccount(String userName, String email, String token, Context context){
		// Falls back to the Constants.LOGINTYPE_CALBEDOR login type.
		createAccount(userName, email, token, Constants.LOGINTYPE_CALBEDOR, context);
	}
	
	//获取帐号信息
	public static Bundle getAccountInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		Map<String, ?> userinfo = prefs.getAll();
		// An empty file gives null rather than an empty Bundle. Otherwise each non-null value is
		// copied as its toString text, including the int login type, level and coin, so callers
		// read every field with getString.
		if(userinfo.size() >0){
			Bundle bundle = new Bundle(userinfo.size()*2);
			
			Set<String> keySet = userinfo.keySet();		
			for (String key : keySet) {
				if (userinfo.get(key) != null) {
					bundle.putString(key, userinfo.get(key).toString());
				}
			}			
			return bundle;
		}
		else
			return null;
	}
	

	//获取签名
	public static String getToken(Context context){
		// Returns null when no token has been stored.
		SharedPreferences prefs = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		return prefs.getString(TOKEN, null);
	}
	
	//注销
	public static void logout(Context context){
		SharedPreferences prefs = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		Editor accountEditor = prefs.edit();
		// Clears the account keys and then the bonus tallies, including the stored date, so the
		// next isMaxBonusToday call takes the new-day branch.
		accountEditor.clear();
		accountEditor.commit();
		
		//清空奖币信息
		SharedPreferences bonusPrefs = context.getSharedPreferences("bonus", Context.MODE_PRIVATE);
		bonusPrefs.edit().clear().commit();
	}
	
	//判断是否登录了
	public static boolean isLogined(Context context){
		SharedPreferences prefs = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// A missing token reads as the empty default, so only a stored non-empty token counts as
		// logged in.
		String token = prefs.getString(TOKEN, "");
		if(StringUtils.isEmpty(token))
			return false;
		else
			return true;
	}
	
	//判断该操作奖币是否达到上限了
	public static boolean isMaxBonusToday(Context context, int calbedorOpt){

		// A logged-out user gets true, meaning no bonus, and no tally is touched.
		if (isLogined(context)) {

			// 获取当前日期，格式为yyyy-MM-dd
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			String todayDate = formatter.format(new Date());

			// 用户奖币情况
			SharedPreferences bonusPrefs = context.getSharedPreferences("bonus", Context.MODE_PRIVATE);

			// Amount added per call and daily cap for each action. An unlisted code keeps 0 and 0,
			// so it gets false on the first call of a day and true after that.
			int receivePerAction = 0;
			int maxRPerAction = 0;
			switch (calbedorOpt) {
			case Constants.USERACTION_OPENGAME:
				receivePerAction = 2;
				maxRPerAction = 4;
				break;
			case Constants.USERACTION_DOWNLOADNGAME:
				receivePerAction = 2;
				maxRPerAction = 4;
				break;
			case Constants.USERACTION_STARTAPP:
				receivePerAction = 2;
				maxRPerAction = 2;
				break;
			case Constants.USERACTION_ADDCOMMENT:
				receivePerAction = 2;
				maxRPerAction = 4;
				break;
			}

			String copyDate = bonusPrefs.getString(LAST_START_DATE, "");

			// 如果记录的日期和当前日期相同
			if (todayDate.equals(copyDate)) {
				// On the same day a call passes while the tally is below the cap, then adds one
				// reward. For opening a game (2 per call, cap 4) the tally goes 2, then 4, and the
				// third call finds 4 < 4 false and falls through to true. Starting the app (cap 2)
				// passes once a day.
				int optionR = bonusPrefs.getInt(USERACTION_PREFIX + calbedorOpt, 0);
				if (optionR < maxRPerAction) {
					bonusPrefs.edit().putInt(USERACTION_PREFIX + calbedorOpt, optionR + receivePerAction).commit();
					return false;
				}
			} else {
				// A different or missing date wipes every action's tally from the earlier day,
				// records today and counts this call as the first reward.
				Editor bonusEditor = bonusPrefs.edit();
				bonusEditor.clear();
				bonusEditor.putString(LAST_START_DATE, todayDate);
				bonusEditor.putInt(USERACTION_PREFIX + calbedorOpt, receivePerAction);

				bonusEditor.commit();
				return false;
			}

		}
		return true;
	}
	
	//奖币
	public static void showBonusAnimation(Context context, View targetView, int bonusType, int message) {
		
		// Without a network neither the animation nor the request runs.
		if(!HttpUtils.isNetworkAvailable(context)){	
			return ;
		}
		
		MyAnimationUtil.showBonusAnimation(targetView);
		SharedPreferences userinfo = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		String token = userinfo.getString("token", "");
		MarketAPI.postUserOpt(context, new BonusAPIListener(context, bonusType, message), token, bonusType);
	}
	
	//用户信息保存到本地
	public static void saveUserInfo(Context context,UserInfo userInfo) {
		SharedPreferences prefs = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		Editor accountEditor = prefs.edit();
		
		// Merges the server profile into the stored one. An empty nickname, gender, hobby or age
		// leaves the stored value in place, and the token and email from createAccount are not
		// touched.
		if (!TextUtils.isEmpty(userInfo.getNickname())) {
			accountEditor.putString(USERNAME, userInfo.getNickname());
		}
		
		if (!TextUtils.isEmpty(userInfo.getAvatar())) {
			//更新头像
			accountEditor.putString(AVATAR_URL, userInfo.getAvatar());
		} else {
			// Unlike the other text fields, an empty avatar deletes the stored URL.
			accountEditor.remove(AVATAR_URL);
		}

		if (!TextUtils.isEmpty(userInfo.getGender())) {
			accountEditor.putString(GENDER, userInfo.getGender());
		}

		if (!TextUtils.isEmpty(userInfo.getHobby())) {
			accountEditor.putString(HOBBY, userInfo.getHobby());
		}

		if (!TextUtils.isEmpty(userInfo.getAge())) {
			accountEditor.putString(AGE, userInfo.getAge());
		}

		accountEditor.putInt(LEVEL, userInfo.getLevel());

		// A coin count of 0 or less keeps the previously stored count.
		if (userInfo.getCoin() > 0) {
			accountEditor.putInt(COIN, userInfo.getCoin());
		}

		accountEditor.commit();
	}
}
