/*
 * Runs one market API request off the main thread and hands the parsed result to a listener on the
 * UI thread. doInBackground picks the base URL from MarketAPI.API_URLS by action id, adds path or
 * query pieces from the parameter map, and then sends a form POST, a file upload or a GET. The
 * response text goes to ApiResponseFactory.getResponse. onPostExecute turns a null result into
 * BUSSINESS_ERROR, sends an Integer other than 200 to onError, and sends everything else to
 * onSuccess, unless the owning Activity is finishing. Each instance holds the context, action id,
 * parameters and listener for a single execution.
 */
package com.calbedor.game.conn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.calbedor.game.modle.UserInfo;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.util.SharedPreferencesUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ApiAsyncTask extends AsyncTask<Void, Void, Object> {
    private Context mContext;
    private int mRequestAction;
    private ApiRequestListener mHandler;
    /**
     * Filled by casting the constructor argument, so anything other than a HashMap fails at
     * construction. Actions that read parameters throw a NullPointerException if it is null.
     */
    private HashMap<String, Object> mParameter;
    /**
     * Raw response text of the request. It stays null when the request produced no body.
     */
    String json=null;

    public final static int SC_DATA_NOT_EXIST = 225;
    public final static int SC_ILLEGAL_USER_AGENT = 421;
    public final static int SC_XML_ERROR = 422;
    public final static int SC_XML_PARAMS_ERROR = 423;
    public final static int SC_ENCODE_ERROR = 427;
    public final static int SC_ILLEGAL_COMMENT = 232;
    public final static int SC_SERVER_DB_ERROR = 520;

    /**
     * Returned from doInBackground when no network is available, so it covers the offline case as
     * well as timeouts.
     */
    public final static  int TIMEOUT_ERROR = 600;
    /**
     * Reported whenever the background step ends with a null result: no response text, or the
     * factory returned null.
     */
    public final static  int BUSSINESS_ERROR = 610;
    /**
     * Package-private, so tasks are created from within this package. The parameter object is cast
     * without a check.
     */
    ApiAsyncTask(Context context, int actionId, ApiRequestListener handler,Object paramters){
        mContext = context;
        mRequestAction = actionId;
        mHandler = handler;
        mParameter = (HashMap<String, Object>)paramters;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object doInBackground(Void... params) {
        Object result = null;
        // The Integer 600 flows into onPostExecute, which is not 200, so the listener gets onError
        // with this code.
        if(!HttpUtils.isNetworkAvailable(mContext)){
            result = TIMEOUT_ERROR;
        }else{
            // The action id is used directly as an array index, so an id outside API_URLS throws
            // ArrayIndexOutOfBoundsException.
            String requestURL = MarketAPI.API_URLS[mRequestAction];
            if (requestURL.contains(MarketAPI.API_HOST_GAMECENTER)) {
                String mode = SharedPreferencesUtils.getModeLevel(mContext);
                // A stored mode of "0" maps to the segment "l1/", and any other value is used as
                // is plus a slash. With mode "2", for example, the host part H becomes H followed
                // by "2/".
                String modeLevel = "0".equals(mode) ? "l1/" : mode + "/";
                requestURL = requestURL.replace(MarketAPI.API_HOST_GAMECENTER,MarketAPI.API_HOST_GAMECENTER+modeLevel);
            }
            if(mRequestAction == MarketAPI.ACTION_CHECK_UPGRADE){
                requestURL += "0";
            }else if(mRequestAction == MarketAPI.ACTION_GET_PRODUCT_DETAIL){
                // HashMap.get returns null for a missing key, and string concatenation then
                // appends the text "null" instead of failing.
                requestURL += mParameter.get("uid");
            }else if(mRequestAction == MarketAPI.ACTION_GET_COMMENTS){
                // For p_id 12 and page 3 the base URL gains "12/3".
                requestURL += mParameter.get("p_id");
                requestURL += "/";
                requestURL += mParameter.get("page");
            }else if(mRequestAction == MarketAPI.ACTION_GET_RANK_LIST){
                requestURL += mParameter.get("page");
            }else if(mRequestAction == MarketAPI.ACTION_GET_ALL_CATEGORY){
                requestURL += mParameter.get("pid");
                requestURL += "/";
                requestURL += mParameter.get("type");
                requestURL += "/";
                requestURL += mParameter.get("page");
            }else if(mRequestAction == MarketAPI.ACTION_SEARCH){
                requestURL += mParameter.get("word");
                requestURL += "/";
                requestURL += mParameter.get("page");
            }else if(mRequestAction == MarketAPI.ACTION_CHECK_MYGAME){
                // toString throws if "version" is absent. An empty version is replaced by the
                // literal word "version" so the path segment is never empty.
                String client =mParameter.get("version").toString();
                if(client.equals("")){
                    client ="version";
                }
                requestURL += client;
            }else if(mRequestAction == MarketAPI.ACTION_CHECK_LIBRARY){

                requestURL += mParameter.get("version");
                requestURL += "/";
                requestURL += mParameter.get("count");
            }else if(mRequestAction == MarketAPI.ACTION_GET_USERINFO){
             	
            	// This action also posts accessToken further down, so its URL and its form body
            	// are built in two places.
            	requestURL += mParameter.get("from");
            }else if(mRequestAction == MarketAPI.ACTION_GET_SPECIALPAGELIST){
               	
            	requestURL += mParameter.get("page");
            	// Unlike the other paged actions, this one ends the URL with a trailing slash
            	// after the page.
            	requestURL += "/";
            }else if(mRequestAction == MarketAPI.ACTION_GET_SPECIALPAGEDETAIL){
               	
            	requestURL += mParameter.get("uid");
            	requestURL += "/";
            	requestURL += mParameter.get("page");
            }else if(mRequestAction == MarketAPI.ACTION_GET_GENERALDETAILLIST){
               	
            	requestURL += mParameter.get("start");
            	requestURL += "/";
            	requestURL += mParameter.get("limit");
            }else if(mRequestAction == MarketAPI.ACTION_GET_RELATEDGAME){
               	
            	requestURL += mParameter.get("uid");
            }else if(mRequestAction == MarketAPI.ACTION_GET_SQUARELIST){
               	
            	// The cast unboxes, so "type" must be present and an Integer. Type 0 sends only
            	// limit and offset. Type 1 adds latesttime, and any other value adds lasttime. For
            	// example, type 1 with limit 20, offset 0 and latesttime 123 gives
            	// "limit=20&offset=0&latesttime=123".
            	int type = (Integer) mParameter.get("type");
            	if(type==0){
            		requestURL += "limit="+mParameter.get("limit")+"&offset="+mParameter.get("offset");
            	}else{
            		requestURL += "limit="+mParameter.get("limit")+"&offset="+mParameter.get("offset")+"&";
            		String key="";
            		if(1==type)
                	key="latesttime";
            		else
            		key="lasttime";
            		requestURL+=key+"="+mParameter.get(key);
            	}
            }else if(mRequestAction == MarketAPI.ACTION_GET_WEALLIST){
               	
            	// Limit and offset are fixed here; only lasttime comes from the parameters.
            	requestURL += "limit=30&offset=0&lasttime="+mParameter.get("lasttime");
            }else if(mRequestAction == MarketAPI.ACTION_GET_USER_COLLECT_CHECK){
               	
            	// The token value is appended with no key of its own, so the base URL must already
            	// end where the token belongs.
            	requestURL += mParameter.get("token")+"&img="+mParameter.get("img");
            	
            }else if(mRequestAction == MarketAPI.ACTION_GET_IMAGE_COLLECTED_COUNT){
               	
            	requestURL += "img="+mParameter.get("img");
            	
            }else if(mRequestAction == MarketAPI.ACTION_GET_USER_COLLECT_LIST){
               	
            	requestURL += mParameter.get("token")+"&offset="+mParameter.get("offset")+"&count="+mParameter.get("count");
            	
            }else if(mRequestAction == MarketAPI.ACTION_GET_USER_COLLECT_ADD){
            	
            	requestURL += mParameter.get("token")+"&img="+mParameter.get("img");
            }else if(mRequestAction == MarketAPI.ACTION_GET_USER_COLLECT_REMOVE){
            	
            	requestURL += mParameter.get("token")+"&img="+mParameter.get("img");
            }

            json = null;
            
            // The actions below send a body. Each branch adds fields in a fixed order, and
            // toString throws on any missing key.
            if(mRequestAction == MarketAPI.ACTION_FEEDBACK){
                List<NameValuePair> list = new ArrayList<NameValuePair>();
                NameValuePair device = new BasicNameValuePair("device",mParameter.get("device").toString());
                NameValuePair version = new BasicNameValuePair("version",mParameter.get("version").toString());
                NameValuePair content = new BasicNameValuePair("content",mParameter.get("content").toString());
                NameValuePair email = new BasicNameValuePair("email",mParameter.get("email").toString());
                list.add(device);
                list.add(version);
                list.add(content);
                list.add(email);
                json = HttpUtils.getResponseFromPostUrl(list, requestURL,mContext);
            }else if(mRequestAction== MarketAPI.ACTION_ADD_COMMENT){
            	// This action's URL is finished here rather than in the chain above, ending in the
            	// uid followed by "/commit.do".
            	requestURL += mParameter.get("uid") + "/" + "commit.do";
            	List<NameValuePair> list = new ArrayList<NameValuePair>();
                NameValuePair score = new BasicNameValuePair("score",mParameter.get("score").toString());
                NameValuePair content = new BasicNameValuePair("content",mParameter.get("content").toString());
                NameValuePair username = new BasicNameValuePair("username",mParameter.get("username").toString());
                NameValuePair userToken = new BasicNameValuePair("userToken",mParameter.get("userToken").toString());
                list.add(score);
                list.add(content);
                list.add(username);
                list.add(userToken);
                json = HttpUtils.getResponseFromPostUrl(list, requestURL,mContext);
            }else if (mRequestAction==MarketAPI.ACTION_REGISTER_USER){
            	List<NameValuePair> list = new ArrayList<NameValuePair>();
            	NameValuePair username = new BasicNameValuePair("username", mParameter.get("username").toString());
            	NameValuePair nickname = new BasicNameValuePair("nickname", mParameter.get("nickname").toString());
            	NameValuePair password = new BasicNameValuePair("password", mParameter.get("password").toString());
            	list.add(username);
            	list.add(nickname);
            	list.add(password);
            	json = HttpUtils.getResponseFromPostUrl(list, requestURL,mContext);
            }else if(mRequestAction==MarketAPI.ACTION_GET_USERINFO){
            	List<NameValuePair> list = new ArrayList<NameValuePair>();
            	NameValuePair accessToken = new BasicNameValuePair("accessToken", mParameter.get("accessToken").toString());
            	list.add(accessToken);
            	json = HttpUtils.getResponseFromPostUrl(list, requestURL,mContext);
            }else if(mRequestAction==MarketAPI.ACTION_UPDATE_USERINFO){
            	List<NameValuePair> list = new ArrayList<NameValuePair>();
            	// setValue drops empty fields, so only the profile values that are set are sent.
            	// The server keys differ from the getter names, such as "agestr" and "nickName".
            	UserInfo userInfo = (UserInfo) mParameter.get("userInfo");
            	NameValuePair accessToken = new BasicNameValuePair("accessToken", mParameter.get("accessToken").toString());
            	list.add(accessToken);
            	setValue(list, userInfo.getGender(), "gender");
            	setValue(list, userInfo.getAge(), "agestr");
            	setValue(list, userInfo.getSignature(), "signature");
            	setValue(list, userInfo.getNickname(), "nickName");
            	setValue(list, userInfo.getLocation(), "location");
            	setValue(list, userInfo.getHobby(), "hobby");
            	setValue(list, userInfo.getEmail(), "email");
            	json = HttpUtils.getResponseFromPostUrl(list, requestURL,mContext);
            }else if(mRequestAction==MarketAPI.ACTION_UPDATE_AVATAR){
            	Map<String, String> fileParams= new HashMap<String, String>();
            	fileParams.put("accessToken", mParameter.get("accessToken").toString());
            	// The file is sent along with the access token as a separate field; both must be
            	// present in the parameters.
            	json =HttpUtils.uploadFile(fileParams, (File)mParameter.get("avatarFile"),requestURL,mContext);
            }else if(mRequestAction==MarketAPI.ACTION_POST_USEROPT){
            	List<NameValuePair> list = new ArrayList<NameValuePair>();
            	// Every parameter entry is forwarded as a form field. Values must be Strings or
            	// the cast throws, and HashMap iteration gives no fixed field order.
            	Set<String> keys = mParameter.keySet();
            	for (String key : keys) {
            		setValue(list, (String) mParameter.get(key), key);
				}
            	json =HttpUtils.getResponseFromPostUrl(list, requestURL,mContext);
            }else if(mRequestAction==MarketAPI.ACTION_POST_USERACCOUNT){
            	List<NameValuePair> list = new ArrayList<NameValuePair>();
            	Set<String> keys = mParameter.keySet();
            	for (String key : keys) {
            		setValue(list, (String) mParameter.get(key), key);
				}
            	json =HttpUtils.getResponseFromPostUrl(list, requestURL,mContext);
            	// The raw account response is cached under "accountJson". commit writes
            	// synchronously, which is acceptable on this background thread.
            	if (!TextUtils.isEmpty(json)) {
					SharedPreferences sp = mContext.getSharedPreferences("json_cache", Context.MODE_PRIVATE);
					sp.edit().putString("accountJson", json).commit();
				}
            }else if(mRequestAction == MarketAPI.ACTION_GET_PHONE_LEVEL){
               	
            	List<NameValuePair> list = new ArrayList<NameValuePair>();
            	Set<String> keys = mParameter.keySet();
            	for (String key : keys) {
            		setValue(list, (String) mParameter.get(key), key);
				}
            	json =HttpUtils.getResponseFromPostUrl(list, requestURL,mContext);
            	
            }else {
                // Every action not handled above falls through to a plain GET, with 10000 passed
                // as the second argument.
                json = HttpUtils.getResponseFromGetUrl4GBK(requestURL,10000,mContext);
            }
            // A null response leaves result null, which onPostExecute reports as BUSSINESS_ERROR.
            if(json != null){
                result = ApiResponseFactory.getResponse(mContext,mRequestAction, json);
            }
            // the request URL may carry access tokens, so only the action is logged
            Log.i("netapi", "action:" + mRequestAction);
            // Logs the parsed result through its toString.
            Log.i("netapi", "result:" + result);
        }
        return result;
    }
	/**
	 * Adds a field only when the value is neither null nor empty, so optional values are left out
	 * of the body instead of being sent blank.
	 */
	private void setValue(List<NameValuePair> params, String parameter, String key) {
		if (!TextUtils.isEmpty(parameter)) {
			NameValuePair name = new BasicNameValuePair(key, parameter);
			params.add(name);
		}
	}

    @Override
    protected void onPostExecute(Object result) {
        // With no listener the result is discarded.
        if(mHandler != null){
            Context context = mContext;
            if(context instanceof Activity){
                // Skipping delivery to a finishing Activity keeps the listener from touching a
                // screen that is being torn down.
                if(((Activity)context).isFinishing()){
                    return;
                }
            }
            if(result == null){
                mHandler.onError(mRequestAction,BUSSINESS_ERROR);
            } else{
                // Integer results are status codes. A code of 200 passes the check and reaches
                // onSuccess as the Integer 200.
                if(result instanceof Integer){
                    if(!handleCommonError((Integer)result)){
                        mHandler.onError(mRequestAction,(Integer)result);
                        return;
                    }
                }
                mHandler.onSuccess(mRequestAction, result);
            }
        }
    }

    /**
     * Callbacks arrive from onPostExecute, which AsyncTask runs on the main thread.
     */
    public interface ApiRequestListener{
        public void onSuccess(int actionId,Object result);
        public void onError(int actionId,int errorId);
    }

    //处理通用错误
    private boolean handleCommonError(int result){
        // Only 200 counts as success; every other code is passed back as an error.
        switch (result){
            case 200:
                return true;
        }
        return false;
    }
}
