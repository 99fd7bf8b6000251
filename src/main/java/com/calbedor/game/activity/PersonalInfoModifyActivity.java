/*
 * Shows the signed-in user's stored profile (avatar, nickname, gender, hobbies and age, all read
 * from the "userinfo" preferences), lets the user edit it, and sends the edits through
 * MarketAPI.updateUserInfo. A new avatar comes from the camera or the album, is written to a
 * private file by saveTempPhoto, and is uploaded through MarketAPI.updateAvatar. Both requests
 * report back to onSuccess or onError, which dismiss the progress dialog and show a toast.
 * onSuccess also sends an in-app broadcast. The selected gender is not kept in a field: it lives
 * only in which of the four gender views are visible.
 */
package com.calbedor.game.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.MySearchGameActivity;
import com.calbedor.game.R;
import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.loadimage.Utils;
import com.calbedor.game.modle.UserInfo;
import com.calbedor.game.util.Constants;
import com.calbedor.game.util.FixedDatePickerDialog;
import com.calbedor.game.util.ImageRequestCallback;
import com.calbedor.game.util.ImageUtils;
import com.calbedor.game.util.StreamUtil;
import com.calbedor.game.util.StringUtils;
import com.calbedor.providers.downloads.ui.DownloadListActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人用户信息界面
 */
public class PersonalInfoModifyActivity extends BaseActivity implements
		View.OnClickListener, ApiAsyncTask.ApiRequestListener, ImageRequestCallback {

	/**
	 * Only REQUEST_CODE_FROMALBUM and REQUEST_CODE_CUTPHOTO carry a bitmap back; the camera result
	 * only triggers a crop request on the file it wrote (without a crop app, that file is used).
	 */
	private final int REQUEST_CODE_FROMPHOTO = 1; // 来自照相机
	private final int REQUEST_CODE_FROMALBUM = 2; // 来自相册
	private final int REQUEST_CODE_CUTPHOTO = 3; // 将摄像头或者相册的图片剪切后返回
    /**
     * Built in initView and used by initUserInfoView and setAvator; onResume, onPause and
     * onDestroy drive its work and cache state.
     */
    private ImageFetcher mImageFetcher;
    /**
     * Name of a file in the app's private storage. saveTempPhoto writes it, then setAvator and the
     * avatar-upload success path read it back and it is the file sent to the server.
     */
    private final static String AVATOR_SAVED_NAME = "temp_avatar.png";
    /**
     * The camera writes its full-size picture to this external-storage path, and the crop request
     * (or the fallback when no crop app exists) reads the same path.
     */
    private static final String TEMP_AVATOR = Environment.getExternalStorageDirectory() + "/kele_avatar.png";
    public static final String IMAGE_UNSPECIFIED = "image/*";
    private ImageView avatarView;
    private ImageView avatarBackGround,avatarBackGroundDefault;
    private TextView nicknameView;
    private ProgressDialog mProgressDialog;
    /**
     * Keys are the localized hobby labels from getString. Those labels are what is stored in the
     * "hobby" preference and sent to the server, so stored labels that don't match the current
     * labels are skipped on load.
     */
    private HashMap<String, Integer> hobbyMap = null;
    /**
     * Read once in initUserInfoView; it stays null when no token is stored, and then no profile
     * values are shown.
     */
    private String accessToken;
    private EditText ageSelector;
    private DatePickerDialog dateDialog;
    private Calendar mCalendar;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personal_info_modify);
		// initView must run before initUserInfoView because the latter fills avatarView,
		// nicknameView and ageSelector and uses mImageFetcher. initHobbyMap must also run first,
		// or the hobby lookup hits a null map.
		initView();
		initHobbyMap();
		initUserInfoView();
		setProgressDialog();
	}

	private void initView() {
		findViewById(R.id.button_submit).setOnClickListener(this);
		findViewById(R.id.take_photo).setOnClickListener(this);
		findViewById(R.id.album_pressed).setOnClickListener(this);
		findViewById(R.id.back_icon).setOnClickListener(this);
		findViewById(R.id.mserch).setOnClickListener(this);
		findViewById(R.id.download_manager).setOnClickListener(this);
		findViewById(R.id.text_edit).setOnClickListener(this);
		
		TextView title = (TextView) findViewById(R.id.title_txt);
		title.setText(R.string.infomodify);
		ageSelector = (EditText) findViewById(R.id.age_select);
		ageSelector.setOnClickListener(this);
		avatarBackGroundDefault = (ImageView) findViewById(R.id.avatar_background_default);
		// Only getImageFailed makes this default background visible again.
		avatarBackGroundDefault.setVisibility(View.INVISIBLE);
		avatarBackGround = (ImageView) findViewById(R.id.avatar_background);
		avatarView = (ImageView) findViewById(R.id.avatar);
		nicknameView = (TextView) findViewById(R.id.nickname);

        mImageFetcher = Utils.getImageFetcher(this,170,170,R.drawable.user_head_default);
    
	}
	
	private void setProgressDialog(){
		 mProgressDialog = new ProgressDialog(this);
    	 mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	 mProgressDialog.setMessage(getString(R.string.uploading));
    	 mProgressDialog.setIndeterminate(true);
    	 // The dialog cannot be cancelled by the user, so only onSuccess or onError close it.
    	 mProgressDialog.setCancelable(false);
	}

	private void initHobbyMap(){
		// Capacity 20 leaves room above the ten entries, so the map does not resize.
		hobbyMap = new HashMap<String, Integer>(20);
		hobbyMap.put(getString(R.string.strategy), R.id.hobby_strategy);
		hobbyMap.put(getString(R.string.relaxation), R.id.hobby_casual);
		hobbyMap.put(getString(R.string.fight), R.id.hobby_action);
		hobbyMap.put(getString(R.string.chess_and_card), R.id.hobby_chess);
		hobbyMap.put(getString(R.string.develop), R.id.hobby_cultivate);
		hobbyMap.put(getString(R.string.manage), R.id.hobby_manage);
		hobbyMap.put(getString(R.string.music), R.id.hobby_music);
		hobbyMap.put(getString(R.string.webgame), R.id.hobby_onlinegame);
		hobbyMap.put(getString(R.string.racing), R.id.hobby_racing);
		hobbyMap.put(getString(R.string.shoot), R.id.hobby_shoot);
	}
	
	private void initUserInfoView(){
		mCalendar = Calendar.getInstance();
		// Every field below is filled only when a token is stored. Without one, the gender views
		// get no click listener and the age field keeps its normal input type.
		SharedPreferences perference = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		accessToken = perference.getString("token", null);
		if(accessToken != null){
			String avatarUrl = perference.getString("avatar_url", null);
			// When the stored avatar value names a picture that already exists on the device, it
			// is decoded directly. Otherwise it goes through the image fetcher, with the view
			// tagged by that value first.
			if(StreamUtil.isLocalPicExit(avatarUrl)){
				avatarView.setImageBitmap(StreamUtil.fitSizeImg(avatarUrl));
        	}else{
        		avatarView.setTag(avatarUrl);
        		mImageFetcher.loadImage(avatarUrl, avatarView, 5);
        	}
			
			String nickName = perference.getString("username", null);
			if(nickName != null){
				nicknameView.setText(nickName);
			}
			
			String gender = perference.getString("gender", null);
			// Both "selected" views are hidden first. A value of "m" or "f" then swaps one pair.
			// Any other value leaves both "unselected" views showing, so getGender returns null
			// and no gender is submitted.
			findViewById(R.id.gender_female_selected).setVisibility(View.INVISIBLE);
			findViewById(R.id.gender_male_selected).setVisibility(View.INVISIBLE);
			if("m".equals(gender)){
				findViewById(R.id.gender_male_selected).setVisibility(View.VISIBLE);
				findViewById(R.id.gender_male_unselected).setVisibility(View.INVISIBLE);
			}else if("f".equals(gender)){
				findViewById(R.id.gender_female_selected).setVisibility(View.VISIBLE);
				findViewById(R.id.gender_female_unselected).setVisibility(View.INVISIBLE);
			}
			// Only the unselected views listen for clicks; tapping the already-selected view does
			// nothing.
			findViewById(R.id.gender_female_unselected).setOnClickListener(this);
			findViewById(R.id.gender_male_unselected).setOnClickListener(this);
			
			String hobby = perference.getString("hobby", null);
			if(!TextUtils.isEmpty(hobby)){
				// The preference holds comma-separated labels, for example "A,B" checks the two
				// boxes mapped from A and B.
				String[] hobbys = hobby.split(",");
				for(String tmp : hobbys){
					Integer itemId = hobbyMap.get(tmp);
					if(itemId != null)
						((CheckBox) findViewById(itemId)).setChecked(true);
				}
			}
			
			// TYPE_NULL keeps the soft keyboard from opening, so the age text is set only through
			// the date dialog's listener.
			ageSelector.setInputType(InputType.TYPE_NULL);
			String age = perference.getString("age", null);
			if(age != null){
				ageSelector.setText(age);
			}
		}
	}

	@Override
	protected void onResume() {
		mImageFetcher.setExitTasksEarly(false);
		super.onResume();
	}
	
	 @Override
	    protected void onDestroy() {
		 mImageFetcher.closeCache();
	        super.onDestroy();
	    }

	@Override
	protected void onPause() {
		// Stops the fetcher's background work and writes its cache out before the activity leaves
		// the foreground.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		super.onPause();
	}

	
	/**
	 * The saved avatar file takes precedence over the url. The url is used only when that file
	 * can't be decoded, and the default drawable only when the url is empty too.
	 */
	private void setAvator(String url){
		Bitmap bitmap = StreamUtil.getBitmapFromLoacal(getFileStreamPath(AVATOR_SAVED_NAME).getAbsolutePath());
		
		if (bitmap != null) {
			avatarView.setImageBitmap(ImageUtils.toRoundBitmap(bitmap));
		} else if(!StringUtils.isEmpty(url)){
			avatarView.setTag(url);
			mImageFetcher.loadImage(url, avatarView, 5);
		}else{
			avatarView.setImageResource(R.drawable.user_head_default);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_icon:
			onBackPressed();
			break;
		case R.id.download_manager:
			Intent intent = new Intent();
    	    intent.setClass(this, DownloadListActivity.class);
    	    startActivity(intent);
			break;
		case R.id.mserch:
			Intent intentSearch = new Intent(this, MySearchGameActivity.class);
			startActivity(intentSearch);
			break;
		case R.id.take_photo:
			getAvatarFromPhoto();
			break;
		case R.id.album_pressed:
			getAvatarFromAlbum();
			break;
		case R.id.gender_female_unselected:
		case R.id.gender_male_unselected:
			setGender(v);
			break;
		// Tapping the age field and tapping the edit text both open the same date dialog.
		case R.id.age_select:
			showDateDialog();
			break;
		case R.id.text_edit:
			showDateDialog();
			break;
		case R.id.button_submit:
			if (validateInfo()) {
				submitModify();
			}
			break;
		default:
			break;
		}
	}
	
	private void showDateDialog(){
		// A new dialog is built on each tap, seeded from mCalendar.
		dateDialog = new FixedDatePickerDialog(mCalendar, this, mDateListener);
		dateDialog.show();
	}

	/**
	 * 提交修改
	 */
	private void submitModify() {
		UserInfo userInfo = new UserInfo();
		String age = ageSelector.getText().toString();
		// Only fields with a value are put on the UserInfo, so blank fields are left unset rather
		// than sent empty.
		if(!TextUtils.isEmpty(age)){
			userInfo.setAge(age);
		}
		StringBuffer hobbys = new StringBuffer();
		
		// Each checked box appends ",label". With two boxes checked this gives ",A,B", and
		// substring(1) drops the leading comma to send "A,B". The order follows HashMap iteration,
		// not the layout.
		for(Map.Entry<String, Integer> entry : hobbyMap.entrySet()){
			CheckBox hobbyBox = (CheckBox) findViewById(entry.getValue());
			if(hobbyBox.isChecked()){
				hobbys.append("," + entry.getKey());
			}
		}
		if(hobbys.length() > 0){
			userInfo.setHobby(hobbys.substring(1));
		}
		
		String gender = getGender();
		if(gender != null){
			userInfo.setGender(gender);
		}
		String nickname = nicknameView.getText().toString();
		if(!TextUtils.isEmpty(nickname)){
			userInfo.setNickname(nickname.trim());
		}
    	// The request runs asynchronously; the dialog shown next stays up until onSuccess or
    	// onError.
    	MarketAPI.updateUserInfo(this, this, accessToken, userInfo);
    	mProgressDialog.show();
	}

	/**
	 * 验证表单信息
	 * @return
	 */
	private boolean validateInfo(){
		return true;
	}
	
	/**
	 * 从相册选取头像
	 */
    private void getAvatarFromAlbum(){
    	try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(IMAGE_UNSPECIFIED);
            // These extras ask the picker to crop a square of the avatar size and return it as a
            // bitmap in the "data" extra, which onActivityResult reads.
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", Constants.AVATAR_PIX_SIZE);
            intent.putExtra("outputY", Constants.AVATAR_PIX_SIZE);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, REQUEST_CODE_FROMALBUM);
        } catch (ActivityNotFoundException e) {
        	// When no app can pick content, the error is only logged and the avatar stays
        	// unchanged.
        	Log.e("calbedor", e.getMessage(), e);
        }
    }

    private void getAvatarFromPhoto(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is told to write the picture to TEMP_AVATOR, so its result carries no bitmap
        // and onActivityResult reads the file instead.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(TEMP_AVATOR)));
        startActivityForResult(intent, REQUEST_CODE_FROMPHOTO);
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK (for example, a cancelled picker) are ignored, but super
        // is still called.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_FROMALBUM: {
            	Bitmap photo = data.getParcelableExtra("data"); 
            	if (photo == null && data.getData() != null) {
            		// a picker that ignores the crop extras returns only the picture's uri
            		try {
            			photo = ThumbnailUtils.extractThumbnail(MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData()), Constants.AVATAR_PIX_SIZE, Constants.AVATAR_PIX_SIZE);
            		} catch (Exception e) {
            			Log.e("calbedor", e.getMessage(), e);
            		}
            	}
            	// If neither the extra nor the uri yields a bitmap, photo is null. compress then
            	// throws a NullPointerException, which saveTempPhoto catches and reports with the
            	// failure toast.
            	saveTempPhoto(photo);
            	break;
            }
            case REQUEST_CODE_CUTPHOTO: {
            	Bitmap photo = data.getParcelableExtra("data"); 
            	saveTempPhoto(photo);
            	break;
            }
            case REQUEST_CODE_FROMPHOTO:
            	 // 调用裁剪功能 
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(Uri.fromFile(new File(TEMP_AVATOR)), IMAGE_UNSPECIFIED);
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", Constants.AVATAR_PIX_SIZE);
                intent.putExtra("outputY", Constants.AVATAR_PIX_SIZE);
                intent.putExtra("return-data", true);
                try {
                    startActivityForResult(intent, REQUEST_CODE_CUTPHOTO); 
                } catch (ActivityNotFoundException e) {
                    // no crop app: the photo taken, cut square to 140 by 140, is the avatar
                    saveTempPhoto(ThumbnailUtils.extractThumbnail(StreamUtil.getBitmapFromLoacal(TEMP_AVATOR), Constants.AVATAR_PIX_SIZE, Constants.AVATAR_PIX_SIZE));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void saveTempPhoto(Bitmap photo){
    	 BufferedOutputStream bos = null;
    	 try {
			 // MODE_PRIVATE overwrites the previous avatar file each time.
			 bos = new BufferedOutputStream(openFileOutput(AVATOR_SAVED_NAME, Context.MODE_PRIVATE));
             // PNG is lossless, so the quality value 100 has no effect on the output.
             photo.compress(Bitmap.CompressFormat.PNG, 100, bos);
             bos.flush();
             bos.close();
             SharedPreferences preference = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
             String token = preference.getString("token", null);
             // The token is read again from preferences, not from accessToken. Without a token the
             // file is saved but not uploaded.
             if(token != null){
            	 MarketAPI.updateAvatar(this, this, 
            			 preference.getString("token", null), 
            			 getFileStreamPath(AVATOR_SAVED_NAME).getAbsoluteFile());
             }
         } catch (Exception e) {
        	 Log.e("calbedor", e.getMessage(),e);
        	 Toast.makeText(this, R.string.modify_info_failed, Toast.LENGTH_SHORT).show();
         }finally{
         	 if(bos != null){
         		 try {
         			bos.close();
             } catch (Exception e) {
             	e.printStackTrace();
             }
         	 }
         }	
    }
    
    /**
     * 设置性别
     * @param v
     */
    private void setGender(View v){
    	// Behaves like a radio pair: the clicked gender's selected view is shown and the other
    	// gender is reset to unselected.
    	if(v.getId() == R.id.gender_female_unselected){
			findViewById(R.id.gender_female_selected).setVisibility(View.VISIBLE);
			findViewById(R.id.gender_female_unselected).setVisibility(View.INVISIBLE);
			findViewById(R.id.gender_male_selected).setVisibility(View.INVISIBLE);
			findViewById(R.id.gender_male_unselected).setVisibility(View.VISIBLE);
		}else if(v.getId() == R.id.gender_male_unselected){
			findViewById(R.id.gender_male_selected).setVisibility(View.VISIBLE);
			findViewById(R.id.gender_male_unselected).setVisibility(View.INVISIBLE);
			findViewById(R.id.gender_female_selected).setVisibility(View.INVISIBLE);
			findViewById(R.id.gender_female_unselected).setVisibility(View.VISIBLE);
		}
    }
    
    private String getGender(){
    	// Male is checked first; when neither selected view is visible the result is null and
    	// submitModify sends no gender.
    	if(findViewById(R.id.gender_male_selected).getVisibility() == View.VISIBLE){
			return "m";
		}else if(findViewById(R.id.gender_female_selected).getVisibility() == View.VISIBLE){
			return "f";
		}
    	return null;
    }

	@Override
	public void onSuccess(int method, Object obj) {
		// Runs for both request kinds, although the dialog is only shown for profile updates.
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
		
		switch(method){
		case MarketAPI.ACTION_UPDATE_USERINFO: {
			JSONObject result = (JSONObject) obj;
			try {
				// A JSON body with "result" false shows the server's "errorMsg". A missing key
				// lands in the catch and shows the generic failure text.
				if(result.getBoolean("result")){
					Toast.makeText(this, R.string.modify_info_succeed, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(this, result.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				}
            } catch (JSONException e) {
            	Toast.makeText(this, R.string.modify_info_failed, Toast.LENGTH_SHORT).show();
            }
			break;
		}
		// Method 13 handles the avatar upload; the shown image is reloaded from the saved file. A
		// refused upload (false) is reported as a failure and sends no broadcast.
		case MarketAPI.ACTION_UPDATE_AVATAR:
			if (!(Boolean) obj) {
				Toast.makeText(this, R.string.modify_info_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			Bitmap bitmap = StreamUtil.getBitmapFromLoacal(getFileStreamPath(AVATOR_SAVED_NAME).getAbsolutePath());
			if (bitmap != null) {
				avatarView.setImageBitmap(ImageUtils.toRoundBitmap(bitmap));
			}
			avatarBackGround.setVisibility(View.VISIBLE);
			avatarBackGroundDefault.setVisibility(View.INVISIBLE);
			Toast.makeText(this, R.string.modify_photo_succeed, Toast.LENGTH_SHORT).show();
			break;
		}

		// Reached after the profile case whatever its outcome, and after a successful avatar
		// upload. It is also reached for any other method value. The broadcast is limited to this
		// app's package and carries the token as "mc_access_token".
		Intent intent = new Intent();
		intent.setAction("com.calbedor.game.userinfomodify");
		intent.setPackage(getPackageName());
		Bundle b = new Bundle();
		b.putString("mc_access_token", accessToken);
		intent.putExtras(b);
		sendBroadcast(intent);
	}

	@Override
	public void onError(int method, int errCode) {
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
		
		// The failing method is not used; only a timeout gets its own message.
		switch (errCode) {
		case ApiAsyncTask.TIMEOUT_ERROR:
			Toast.makeText(this, getString(R.string.err_timeout), Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(this, getString(R.string.err_unkown), Toast.LENGTH_SHORT).show();
			break;
		}
	}
	final DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
 		
 		@Override
 		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
 			// monthOfYear is zero-based, so 0 is written as 1. Numbers are not padded, so a day of
 			// 5 appears as "5", not "05".
 			ageSelector.setText( year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
 		}
	};

	@Override
	public void getImageSuccess(int requestCode, Object ret) {
		// The request code is ignored; any successful image load shows the framed background and
		// hides the default one.
		avatarBackGround.setVisibility(View.VISIBLE);
		avatarBackGroundDefault.setVisibility(View.INVISIBLE);
		
	}

	@Override
	public void getImageFailed(int requestCode, int errCode) {
		avatarBackGround.setVisibility(View.INVISIBLE);
		avatarBackGroundDefault.setVisibility(View.VISIBLE);
	}

	
}
