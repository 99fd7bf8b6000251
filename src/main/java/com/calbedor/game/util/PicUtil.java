/*
 * Loads, resizes, crops, saves and reads back bitmaps, and maps user-level strings to drawable
 * ids. Each network fetch builds its own DefaultHttpClient and routes through a fixed proxy when
 * Tools.isCMWAPMobileNet reports true. Files live on external storage: phototempDir holds
 * downloaded and cached images, photodownDir holds saved ones, and createPhotoTempFolder prepares
 * the temp folder before writes. File names come from an id or URL tail, with ".jpg" added unless
 * the name already contains ".jpg"; readers and existence checks rebuild paths the same way, so
 * writers and readers must keep that rule in step. Most failures come back as null, false or an
 * empty path rather than exceptions.
 */
package com.calbedor.game.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.calbedor.game.R;
import com.calbedor.game.util.BaseImageDownloader.FlushedInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class PicUtil{

	/**
	 * Paths are built by plain string concatenation with this value, so the trailing slash is
	 * required.
	 */
	public static String phototempDir = "/sdcard/netease/newsreader/netease_temp_pic/";		//在线图片路径
	/**
	 * Same concatenation rule as phototempDir; only downloadBitmap writes here.
	 */
	public static String photodownDir = "/sdcard/netease/newsreader/netease_down_pic/";	//保存下载图片路径
	
	/**
	 * Makes sure the temp folder exists and holds a ".nomedia" entry. It returns false when
	 * storage is not mounted, or when the folder is missing and cannot be created.
	 */
	public static boolean createPhotoTempFolder(){
		boolean isok = true;
		File file = new File(phototempDir);
		File nomediafile = new File(phototempDir+".nomedia");
		// A read-only mount passes this check. An existing folder then reports true even though
		// nothing can be created; only a missing folder needs a writable mount.
		if(FileUtils.isSDCardMounted() || FileUtils.isSDCardMountedReadOnly()){
			if(file.exists()){
				// The ".nomedia" entry is created as a directory. The result of mkdir is ignored,
				// so the returned flag reflects only the main folder.
				if(!nomediafile.exists() || (nomediafile.exists()&&!nomediafile.isDirectory())){
					nomediafile.mkdir();
				}
			}else{
				if(FileUtils.isSDCardMounted()){
					 boolean suc = file.mkdirs();
					 if(suc){
						 nomediafile.mkdir();
					 }else{
						 isok = false;
					 }
				}else{
					isok = false;
				}
			}
		}else{
			isok = false;
		}
		return isok;
	}
	public static String get3gImgurl(String orgurl,int width,int height){
		String tempstr = "http://s.cimg.163.com/i/";
		if(orgurl.contains("http://")){
			tempstr = tempstr+orgurl.replace("http://", "")+"."+width+"x"+height+".auto.jpg";
		}else{
			tempstr = tempstr+orgurl+"."+width+"x"+height+".auto.jpg";
		}
		return tempstr;
	}
	/**
	 * Centre-crops to targetWidth by targetHeight; an axis is cropped only when the target is
	 * strictly smaller than the source, otherwise the full source extent is kept.
	 */
	public static Bitmap cutBitmap(Bitmap src,int targetWidth,int targetHeight){
		Bitmap tempb = null;
		if(src == null){
			return tempb;
		}
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		int x = 0;
		int y = 0;
		// For a 100-wide source and targetWidth of 60 the left offset is (100-60)/2 = 20.
		if(targetWidth < srcWidth){
			x = (srcWidth-targetWidth)/2;
		}
		if(targetHeight < srcHeight){
			y = (srcHeight-targetHeight)/2;
		}
		int truecw = targetWidth;
		int truech = targetHeight;
		// An offset of zero also occurs when the source exceeds the target by just one pixel, so
		// that axis falls back to the full width or height instead of targetWidth or targetHeight.
		if(x != 0){
			truecw = targetWidth;
		}else{
			truecw = srcWidth;
		}
		if(y != 0){
			truech = targetHeight;
		}else{
			truech = srcHeight;
		}
		//x表示当前点x坐标 y 表示当前点y坐标 srcWidth 表示宽度 srcHeight 表示高度
		tempb = Bitmap.createBitmap(src, x, y, truecw, truech);
		return tempb;
	}
	//缩小为指定大小
	public static Bitmap resizeBitmap(Context mcontext,Bitmap src,int maxx,int maxy){
	    Bitmap tempbitmap = null;
		if(src == null){
			return null;
		}
	    int width = src.getWidth();  
	    int heigth = src.getHeight();  
	    if(width == 0 || heigth == 0){
	    	return null;
	    }
	    // 计算缩放比例  
	    float scaleWidth = ((float) maxx) / width;  
	    float scaleHeight = ((float) maxy) / heigth;  
	    
	    // 取得想要缩放的matrix参数  
	    Matrix matrix = new Matrix();  
	    matrix.postScale(scaleWidth, scaleHeight);  
	    // 得到新的图片  
	    Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, width, heigth, matrix, true);  
		// The scaled copy is drawn onto a new bitmap of the exact target size, so rounding in the
		// matrix scale cannot change the output dimensions.
		tempbitmap = Bitmap.createBitmap(maxx, maxy, Bitmap.Config.ARGB_8888);
		Canvas _canvas = new Canvas(tempbitmap);
		_canvas.drawBitmap(bitmap, 0f, 0f, null);
		_canvas.save(Canvas.ALL_SAVE_FLAG);
		_canvas.restore();
		// createBitmap can return src itself when no transform is needed. The identity check keeps
		// the caller's bitmap from being recycled; only the intermediate copy is freed.
		if (bitmap != null && bitmap != src && !bitmap.isRecycled()) {
		    bitmap.recycle();
		}
		return tempbitmap;
	}
	//默认缩放为40*40
	public static Bitmap resizeBitmap(Context mcontext,Bitmap src){
	    Bitmap tempbitmap = null;
		if(src == null){
			return null;
		}
		int frameWidth = 40;
		int frameHeight = 40;
	    int width = src.getWidth();  
	    int heigth = src.getHeight();  
	    if(width == 0 || heigth == 0){
	    	return null;
	    }
	    // 计算缩放比例  
	    float scaleWidth = ((float) frameWidth) / width;  
	    float scaleHeight = ((float) frameHeight) / heigth;  
	    
	    // 取得想要缩放的matrix参数  
	    Matrix matrix = new Matrix();  
	    matrix.postScale(scaleWidth, scaleHeight);  
	    // 得到新的图片  
	    Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, width, heigth, matrix, true);  
		tempbitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
		Canvas _canvas = new Canvas(tempbitmap);
		_canvas.drawBitmap(bitmap, 0f, 0f, null);
		_canvas.save(Canvas.ALL_SAVE_FLAG);
		_canvas.restore();
		if (bitmap != null && bitmap != src && !bitmap.isRecycled()) {
		    bitmap.recycle();
		}
		return tempbitmap;
	}
	/**
	 * Fetches an image through a resizing service bounded to 480 by 480 and wraps it in a
	 * BitmapDrawable. Any exception gives null.
	 */
	public static Drawable getPicturefromUrl(String url,Context mContext){
		Drawable backgroundDrawable = null;
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			if(Tools.isCMWAPMobileNet(mContext)){
				HttpHost proxy = new HttpHost("10.0.0.172",80,"http");
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,proxy);
			}
			// The caller's url is appended unencoded as a query value, so any "&" or "#" in it
			// changes the request.
			String geturl = "http://oimagec3.ydstatic.com/image?w=480&h=480&url="+url;
			HttpGet request = new HttpGet(geturl);
			HttpResponse response = httpClient.execute(request);
			InputStream is = response.getEntity().getContent();
			Bitmap b = BitmapFactory.decodeStream(is);
			// If decoding fails, decodeStream returns null and the result is a drawable with no
			// bitmap rather than null.
			backgroundDrawable = new BitmapDrawable(b);
			is.close();
		}catch(Exception ex){
			backgroundDrawable = null;
		}
		return backgroundDrawable;
	}
	/**
	 * Downloads urlString directly and decodes it. It returns null on IOException or when the data
	 * cannot be decoded. Only IOException is caught, so runtime exceptions from the request reach
	 * the caller.
	 */
	public static Bitmap getBitMapForStringURL(String urlString,Context mContext){ 
		Log.i("PicUtil",mContext+"---"+urlString);
        Bitmap bitmap = null;  
        InputStream is = null;  
        try {  
        	DefaultHttpClient httpClient = new DefaultHttpClient();
        	if(Tools.isCMWAPMobileNet(mContext)){
        		HttpHost proxy = new HttpHost("10.0.0.172",80,"http");
        		httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,proxy);
        	}
			HttpGet request = new HttpGet(urlString);
			HttpResponse response = httpClient.execute(request);
			is = response.getEntity().getContent();  
            Log.i("PicUtil",mContext+"--is--"+is);
            bitmap = BitmapFactory.decodeStream(is);  
            Log.i("PicUtil",mContext+"--bitmap--"+bitmap);
            is.close();
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
        return bitmap;  
	}
	public static Drawable changeDrawableFromBitMap(Bitmap b){
		Drawable backgroundDrawable = new BitmapDrawable(b);
		return backgroundDrawable;
	}
	/**
	 * Writes mBitmap into phototempDir under bitName, replacing any existing file. Returns false
	 * when storage is not writable or any step throws.
	 */
	public static boolean saveMyBitmap(String bitName,Bitmap mBitmap){
		boolean saved = false;
		// contains matches ".jpg" anywhere, so "a.jpg.tmp" is kept as is and "a" becomes "a.jpg".
		String filename = phototempDir + (bitName.contains(".jpg")?bitName:bitName + ".jpg");
		if(!FileUtils.isSDCardMounted()){
	    	return false;
	    }
		// The folder result is ignored. If the folder is missing, createNewFile throws, and the
		// catch turns that into false.
		createPhotoTempFolder();
		File f = new File(filename);
		try {
			if(f.exists()){
				f.delete();
			}
			f.createNewFile();
			FileOutputStream fOut = new FileOutputStream(f);
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
			saved = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return saved;
	}
	/**
	 * Downloads imgurl into phototempDir via writeTempJPEGFile. A null or empty URL, or any
	 * exception, gives false.
	 */
	public static boolean downloadImgToLocal(String imgurl,Context mContext){
		boolean downloaded = false;
		try{
			if(imgurl == null || imgurl.equals("")){
				return false;
			}else{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				if(Tools.isCMWAPMobileNet(mContext)){
					HttpHost proxy = new HttpHost("10.0.0.172",80,"http");
					httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,proxy);
				}
				HttpGet request = new HttpGet(imgurl);
				HttpResponse response = httpClient.execute(request);
				InputStream is = response.getEntity().getContent();
				if(is != null){
					// The file name is the text after the last '/'. For example, ".../y/pic.png"
					// becomes "pic.png", stored as "pic.png.jpg".
					writeTempJPEGFile(new FlushedInputStream(is), imgurl.substring(imgurl.lastIndexOf("/")+1,imgurl.length()));
					is.close();
					downloaded = true;
				}
			}
		}catch(Exception ex){
			downloaded = false;
		}
		return downloaded;
	}
	/**
	 * Same as the one-argument download, but writes under path through writeLocalJPEGFile. path
	 * needs its trailing separator.
	 */
	public static boolean downloadImgToLocal(String path,String imgurl,Context mContext){
		boolean downloaded = false;
		try{
			if(imgurl == null || imgurl.equals("")){
				return false;
			}else{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				if(Tools.isCMWAPMobileNet(mContext)){
					HttpHost proxy = new HttpHost("10.0.0.172",80,"http");
					httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,proxy);
				}
				HttpGet request = new HttpGet(imgurl);
				HttpResponse response = httpClient.execute(request);
				InputStream is = response.getEntity().getContent();
				if(is != null){
					writeLocalJPEGFile(path,new FlushedInputStream(is), imgurl.substring(imgurl.lastIndexOf("/")+1,imgurl.length()));
					is.close();
					downloaded = true;
				}
			}
		}catch(Exception ex){
			downloaded = false;
		}
		return downloaded;
	}
	/**
	 * Saves mBitmap as JPEG at quality 80 into photodownDir, deleting any previous file of that
	 * name.
	 */
	public static boolean downloadBitmap(String bitName,Bitmap mBitmap){
		boolean saved = false;
		String filename = photodownDir + (bitName.contains(".jpg")?bitName:bitName + ".jpg");
		if(FileUtils.isSDCardMounted()){
			createPhotoTempFolder();
		}else{
			return false;
		}
		File f = new File(filename);
		try {
			if(f.exists()){
				f.delete();
			}
			// photodownDir is separate from the temp folder prepared above, so it is created here
			// before createNewFile.
			File tempp = new File(photodownDir);
			tempp.mkdirs();
			f.createNewFile();
			FileOutputStream fOut = new FileOutputStream(f);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
			fOut.flush();
			fOut.close();
			saved = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return saved;
	}
	/**
	 * Saves mBitmap as PNG under a caller-supplied directory, creating the directory first.
	 */
	public static boolean saveMyBitmap(String path,String bitName,Bitmap mBitmap){
		boolean saved = false;
		// Plain concatenation: path "/a/b" with bitName "c" yields "/a/bc.jpg", so path must end
		// with a separator.
		String filename = path + (bitName.contains(".jpg")?bitName:bitName + ".jpg");
		File mpath =  new File(path);
		File f = null;
		if(FileUtils.isSDCardMounted()){
			if(!mpath.exists()){
				mpath.mkdirs();
			}
			f = new File(filename);
		}else{
			return false;
		}
		try {
			if(f.exists()){
				f.delete();
			}
			f.createNewFile();
			FileOutputStream fOut = new FileOutputStream(f);
			mBitmap.compress(Bitmap.CompressFormat.PNG, 80, fOut);
			fOut.flush();
			fOut.close();
			saved = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return saved;
	}
	//获得临时图片本地地址
	public static String getTempJPEGFile(String id){
		String picname = "";
		if(id.contains(".jpg")){
			picname = phototempDir + id;
		}else{
			picname = phototempDir + id + ".jpg";
		}
		return picname;
	}
	//写图片到指定目录
	public static String writeLocalJPEGFile(String path,InputStream is,String picname)
    {
		String filename = "";
		if(picname.contains(".jpg")){
			filename = path + picname;
		}else{
			filename = path + picname + ".jpg";
		}
        // f is the directory, not the image file; its existence decides whether mkdirs runs first.
        File f = new File(path);
        try {
            if(FileUtils.isSDCardMounted()){
            	if(f.exists()){
            		File picfile = new File(filename);                   
                    if(!picfile.exists()){
                    	picfile.createNewFile();
                    }
                    // FileOutputStream truncates an existing file, so a repeated download
                    // overwrites the old image.
                    FileOutputStream fouts = new FileOutputStream(picfile);
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    while((bytesRead = is.read(buffer))!=-1){
                        fouts.write(buffer, 0, bytesRead);
                    }
                    fouts.flush();
                    fouts.close();
                    // The caller's stream is closed here on success. Callers that close it again
                    // afterwards only repeat the close.
                    is.close();
                    return filename;
            	}else{
            		boolean suc = f.mkdirs();
            		if(suc){
            			File picfile = new File(filename);
                        if(!picfile.exists()){
                        	picfile.createNewFile();
                        }
                        FileOutputStream fouts = new FileOutputStream(picfile);
                        byte[] buffer = new byte[1024];
                        int bytesRead = 0;
                        while((bytesRead = is.read(buffer))!=-1){
                            fouts.write(buffer, 0, bytesRead);
                        }
                        fouts.flush();
                        fouts.close();
                        is.close();
                        return filename;
            		}else{
            			return "";
            		}
            	}
            }else{
            	return "";
            }
        } catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
	//写图片到本地临时目录
	public static String writeTempJPEGFile(InputStream is,String picname)
    {
		String filename = "";
		if(picname.contains(".jpg")){
			filename = phototempDir + picname;
		}else{
			filename = phototempDir + picname + ".jpg";
		}
        File f = new File(phototempDir);
        try {
            if(FileUtils.isSDCardMounted()){
            	if(f.exists()){
            		File picfile = new File(filename);                   
                    if(!picfile.exists()){
                    	picfile.createNewFile();
                    }
                    FileOutputStream fouts = new FileOutputStream(picfile);
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    while((bytesRead = is.read(buffer))!=-1){
                        fouts.write(buffer, 0, bytesRead);
                    }
                    fouts.flush();
                    fouts.close();
                    is.close();
                    return filename;
            	}else{
            		boolean suc = createPhotoTempFolder();
            		if(suc){
            			File picfile = new File(filename);        	                   
                        if(!picfile.exists()){
                        	picfile.createNewFile();
                        }
                        FileOutputStream fouts = new FileOutputStream(picfile);
                        byte[] buffer = new byte[1024];
                        int bytesRead = 0;
                        while((bytesRead = is.read(buffer))!=-1){
                            fouts.write(buffer, 0, bytesRead);
                        }
                        fouts.flush();
                        fouts.close();
                        is.close();
                        return filename;
            		}else{
            			return "";
            		}
            	}
            }else{
            	return "";
            }
        } catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
	//读取临时图片
	public static Bitmap readTempJPEGFile(String id,Drawable defaultIcon){
		Bitmap bitMap = null;
		String picpath = "";
		if(id.contains(".jpg")){
			picpath = phototempDir + id;
		}else{
			picpath = phototempDir + id + ".jpg";
		}
		if(FileUtils.isSDCardMounted() || FileUtils.isSDCardMountedReadOnly()){
			// fitSizeImg returns null for a missing file, so a mounted card without the image
			// yields null, not the default icon.
			bitMap = fitSizeImg(picpath);
			return bitMap;
		}else{
			// defaultIcon must be a BitmapDrawable; any other Drawable throws ClassCastException
			// here.
			bitMap = ((BitmapDrawable)defaultIcon).getBitmap();
			return bitMap;
		}
	}
	//读取临时图片
	public static Bitmap readTempJPEGFile(String id){
		Bitmap bitMap = null;
		String picpath = "";
		if(id.contains(".jpg")){
			picpath = phototempDir + id;
		}else{
			picpath = phototempDir + id + ".jpg";
		}
		if(FileUtils.isSDCardMounted() || FileUtils.isSDCardMountedReadOnly()){
			bitMap = fitSizeImg(picpath);
			return bitMap;
		}else{
			return null;
		}
	}
	//读取指定目录图片
	public static Bitmap readLocalJPEGFile(String path,String id){
		Bitmap bitMap = null;
		String picpath = "";
		if(id.contains(".jpg")){
			picpath = path + id;
		}else{
			picpath = path + id + ".jpg";
		}
		if(FileUtils.isSDCardMounted() || FileUtils.isSDCardMountedReadOnly()){
			bitMap = fitSizeImg(picpath);
			return bitMap;
		}else{
			return null;
		}
	}
	//判断本地图片是否存在
	public static boolean isLocalPicExit(String id){
		String picpath = "";
		if(id.contains(".jpg")){
			picpath = phototempDir + id;
		}else{
			picpath = phototempDir + id + ".jpg";
		}
		return FileUtils.isFileExit(picpath);
	}
	public static boolean isLocalPicExit(String path,String id){
		String picpath = "";
		if(id.contains(".jpg")){
			picpath = path + id;
		}else{
			picpath = path + id + ".jpg";
		}
		return FileUtils.isFileExit(picpath);
	}
	/**
	 * Decodes a file with RGB_565, which uses 2 bytes per pixel and drops alpha. Purgeable,
	 * input-shareable options are set. A missing file throws FileNotFoundException, an
	 * IOException, so the result is null.
	 */
	public static Bitmap fitSizeImg(String strname) {
        Bitmap mBitmap = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        try {
                    InputStream is = new FileInputStream(new File(strname));
                    mBitmap = BitmapFactory.decodeStream(is, null, opt);
                    is.close();
        } catch(IOException e) {
                    e.printStackTrace();
        }
        return mBitmap;
	}
	/**
	 * Returns the badge drawable whose level string, from the five user_level resources, equals
	 * level. A null or unmatched level returns 0, which is never a valid resource id.
	 */
	public static int getLevelId(Context context, String level) {
		if (context.getString(R.string.user_level_1).equals(level)) {
			return R.drawable.level_wood_1;
		} else if (context.getString(R.string.user_level_2).equals(level)) {
			return R.drawable.level_iron_2;
		} else if (context.getString(R.string.user_level_3).equals(level)) {
			return R.drawable.level_copper_3;
		} else if (context.getString(R.string.user_level_4).equals(level)) {
			return R.drawable.level_silver_4;
		} else if (context.getString(R.string.user_level_5).equals(level)) {
			return R.drawable.level_golden_5;
		}
		return 0;
	}
}
