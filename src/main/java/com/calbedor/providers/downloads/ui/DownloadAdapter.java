/*
 * Fills download list rows from a download-manager cursor. Rows are read at whatever position the
 * cursor is currently on. For each row, the product database record supplies the title and an
 * image. The image comes either from a remote URL or from the installed app's icon. The cursor
 * supplies sizes, progress and status for the progress bar, the texts and the pause/download
 * button. Column indexes are resolved once, in the constructor. Button clicks are forwarded to a
 * listener that can be set at any time, and checkbox state comes from the selection listener.
 */
package com.calbedor.providers.downloads.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbedor.game.R;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.modle.DownLoadManagerInfo;
import com.calbedor.game.util.StringUtils;
import com.calbedor.providers.DownloadManager;

import java.io.File;

public class DownloadAdapter extends CursorAdapter {

    private Context mContext;

    private Cursor mCursor;
    private Resources mResources;
    
    /**
     * These indexes are fixed to the cursor given to the constructor, and every read goes through
     * mCursor.
     */
    private final int mIdColumnId;
    private final int mStatusColumnId;
    private final int mReasonColumnId;
    private final int mTotalBytesColumnId;
    private final int mCurrentBytesColumnId;

    private int mLocalUriColumnId;
    private DownloadItem.DownloadSelectListener mDownloadSelectionListener;
    private ProductService db;
    private ImageFetcher mImageFetcher;
    private View.OnClickListener onClickListener;
    private PackageManager pm;
    private ApplicationInfo appInfo;
    private DownloadOnClickListener downloadOnClickListener;
    interface DownloadOnClickListener{
    	void onClick(View v);
    }
    
    public void setDownloadOnClickListener(
			DownloadOnClickListener downloadOnClickListener) {
		this.downloadOnClickListener = downloadOnClickListener;
	}

	/**
	 * Throws IllegalArgumentException if any of the six required columns is missing from the
	 * cursor.
	 */
	public DownloadAdapter(Context context, Cursor cursor, DownloadItem.DownloadSelectListener selectionListener
			, ProductService productService,ImageFetcher imageFetcher) {
        super(context, cursor);

        db = productService;
        this.mImageFetcher = imageFetcher;
        pm = context.getPackageManager();
        mContext = context;
        mCursor = cursor;
        mResources = mContext.getResources();
        mDownloadSelectionListener = selectionListener;
        mIdColumnId = cursor.getColumnIndexOrThrow("_id");
        mStatusColumnId = cursor.getColumnIndexOrThrow("status");
        mReasonColumnId = cursor.getColumnIndexOrThrow("reason");
        mTotalBytesColumnId = cursor.getColumnIndexOrThrow("total_size");
        mCurrentBytesColumnId = cursor.getColumnIndexOrThrow("bytes_so_far");
        mLocalUriColumnId = cursor.getColumnIndexOrThrow("local_uri");
        // One listener is shared by every row's button. It reads downloadOnClickListener at click
        // time, so setting it after rows are bound still takes effect. If none is set, the click
        // does nothing.
        onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (downloadOnClickListener!=null) {
					downloadOnClickListener.onClick(v);
				}
			}
		};
    }

    /**
     * The layout root must be a DownloadItem, or the cast throws ClassCastException.
     */
    public View newView() {
    	DownloadItem downItem = (DownloadItem)LayoutInflater.from(mContext).inflate(R.layout.download_list_item, null);
    	downItem.setSelectListener(mDownloadSelectionListener);
        return downItem;
    }

    /**
     * Reads the row at mCursor's current position, so the caller must move the cursor first. Views
     * that are not DownloadItems are left untouched.
     */
    public void bindView(View convertView) {
    	if(convertView instanceof DownloadItem) {
            long id = mCursor.getLong(mIdColumnId);
            ((DownloadItem) convertView).setDownloadId(id);
            Button download = (Button) convertView.findViewById(R.id.download_pause);
            ImageView image = (ImageView) convertView.findViewById(R.id.download_image);

            String title = "";
            DownLoadManagerInfo info = db.findDownloadManager(id);
            if (info!=null) {
            	title = info.getItemName();
            	String imgUrl = info.getUrl();
            	// Without an image URL, the installed app's icon is shown. If the package is not
            	// installed, the image keeps whatever it had before.
            	if (TextUtils.isEmpty(imgUrl)) {
            		try {
    					appInfo = pm.getApplicationInfo(info.getPackage_name(), PackageManager.GET_META_DATA);
    					image.setImageDrawable(pm.getApplicationIcon(appInfo));
    				} catch (PackageManager.NameNotFoundException e) {
    					e.printStackTrace();
    				}
				}else{
					// The remote image is requested at 100x100, and the tag records that URL.
					imgUrl = StringUtils.getScaledImageUrl(imgUrl,100,100);
					image.setTag(imgUrl);
					if (mImageFetcher!=null) {
						mImageFetcher.loadImage(imgUrl, image, 7);
					}
				}
			}

            String localUri = mCursor.getString(mLocalUriColumnId);
            File f = null;
            if (!TextUtils.isEmpty(localUri)) {
				// The first eight characters are cut off the URI to form a path. A value shorter
				// than eight characters would throw StringIndexOutOfBoundsException.
				f= new File(localUri.substring(8));
			}
            
            long totalBytes = mCursor.getLong(mTotalBytesColumnId);
            long currentBytes = mCursor.getLong(mCurrentBytesColumnId);
            int status = mCursor.getInt(mStatusColumnId);
            // Only an exact empty title is replaced, which covers the case where no record was
            // found.
            if("".equals(title)){
            	title = mResources.getString(R.string.missing_title); 
            }
            setTextForView(convertView, R.id.download_title, title);

            // For example, 500000 of 2000000 bytes gives 25. A total of 0 or less gives 0.
            final int progress = getProgressValue(totalBytes,currentBytes);

            // A pending download shows an indeterminate bar, and its progress value is not set.
            final boolean indeterminate = (status == DownloadManager.STATUS_PENDING);
            final ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.download_progress);
            progressBar.setIndeterminate(indeterminate);
            if (!indeterminate) {
                progressBar.setProgress(progress);
            }
            //下载成功或失败时隐藏progressbar
            if((status != DownloadManager.STATUS_FAILED && status != DownloadManager.STATUS_SUCCESSFUL) || status == 32){
            	progressBar.setVisibility(View.VISIBLE);
            }else{
            	progressBar.setVisibility(View.GONE);
            }
            
            //更新下载信息与大小
            setTextForView(convertView, R.id.status_text,
            		getSizeText(currentBytes) + "/" + getSizeText(totalBytes) +
            		"(" + progress +"%)");
            //更新下载状态
            setTextForView(convertView, R.id.download_status, mResources.getString(getStatusStringId(status)));
            // This check runs only when the file exists. If the status text reads success but the
            // file's length differs from the total, error text is shown instead. For example, a
            // total of 1000 with a 900-byte file shows the error text.
            if(f!=null&&f.exists()){
            	long fileSize = f.length();
            	String text = mResources.getString(getStatusStringId(status));
                TextView statusView = (TextView) convertView.findViewById(R.id.download_status);
                statusView.setText(text);
                if(mResources.getString(R.string.download_success).equals(text)){
                	if(totalBytes != fileSize){
                        statusView.setText(mResources.getString(R.string.download_error));
                	}
                }
            }
            CheckBox cb = (CheckBox)convertView.findViewById(R.id.download_checkbox);
            cb.setChecked(mDownloadSelectionListener.isDownloadSelected(id));
            // The button text changes only for the running and paused labels. Other statuses leave
            // the text the recycled view already had.
            int statusStringId = getStatusStringId(status);
            if(R.string.download_running==statusStringId){
            	download.setText(R.string.pause_apk);
            }else if(R.string.download_paused==statusStringId){
            	download.setText(R.string.down_apk);
            }
		    // The checkbox is tagged with the row's cursor position as an Integer.
		    cb.setTag(Integer.valueOf(mCursor.getPosition()));
		    download.setOnClickListener(onClickListener);
    	}
    }
    
    /**
     * currentBytes * 100 is computed in long before dividing. Progress above 100 appears only if
     * current exceeds total.
     */
    public int getProgressValue(long totalBytes, long currentBytes) {
        if (totalBytes <= 0) {
            return 0;
        } else {
        	return (int) ((currentBytes * 100) / totalBytes);
        }
    }

    /**
     * A negative size gives an empty string, so -1 of 1000 bytes reads "/1000 B"-style text with
     * nothing before the slash.
     */
    private String getSizeText(long totalBytes) {
        String sizeText = "";
        if(totalBytes >= 0) {
        	sizeText =Formatter.formatFileSize(mContext, totalBytes);
        }
        return sizeText;
    }
    
    /**
     * Both pending and running map to the running label. Statuses 32 and 498 have their own
     * strings. Any other status throws IllegalStateException, which also aborts bindView.
     */
    private int getStatusStringId(int status) {
        switch (status) {
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING:
                return R.string.download_running;

            case DownloadManager.STATUS_PAUSED:
                // The reason is read from the current cursor row, so the cursor must still be on
                // the row being bound.
                int reason = mCursor.getInt(mReasonColumnId);
                if(reason == 3) {//下载队列正在等待 
                    return R.string.download_queued;
                } else {
                	return R.string.download_paused;
                }

            case DownloadManager.STATUS_SUCCESSFUL:
                return R.string.download_success;
            case DownloadManager.STATUS_FAILED:
                return R.string.download_error;
            case 32:
                return R.string.download_unzip;
            case 498:
                return R.string.download_error_sdcard_full;
            default:
                throw new IllegalStateException("Unknown status: " + mCursor.getInt(mStatusColumnId));
        }
    }

    private void setTextForView(View parent, int viewId, String text) {
        TextView view = (TextView)parent.findViewById(viewId);
        view.setText(text);
    }

	/**
	 * Ignores the given context and cursor and inflates through the no-argument version.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		return newView();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Binds from mCursor, not from the cursor argument. This only matches while both refer to
		// the same cursor.
		bindView(view);
	}
	
}
