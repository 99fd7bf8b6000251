/*
 * Shows one full-size picture in the viewer and, except for product screenshots, keeps a favourite
 * toggle in step with the server. The URL, and whether the picture came from the favourites list,
 * travel as fragment arguments. Setup waits for onActivityCreated because it needs the hosting
 * activity's fetcher and cancel list. Add and remove replies update both the toggle and that
 * cancel list, so the favourites page can drop the pictures the user cancelled.
 */
package com.calbedor.game.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.R;
import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.CollectImageThread;
import com.calbedor.game.util.DialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One picture of the viewer, full size. On the picture wall it also adds the picture to the
 * user's favourites (saving a copy) or removes it; the collect replies are {"result":true|false}.
 */
public class ImageDetailFragment extends Fragment implements View.OnClickListener,
        ApiAsyncTask.ApiRequestListener {

    private static final String IMAGE_DATA_EXTRA = "extra_image_data";
    private static final String FROM_COLLECT_EXTRA = "extra_from_collect";
    private String mImageUrl;
    private ImageView mImageView;
    private TextView mCollectView;
    private boolean mCollected;
    private PlayerWealDetailActivity mActivity;

    /**
     * The values go into the arguments Bundle so that they survive the system re-creating the
     * fragment.
     */
    public static ImageDetailFragment newInstance(String imageUrl, boolean fromCollect) {
        ImageDetailFragment f = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, imageUrl);
        args.putBoolean(FROM_COLLECT_EXTRA, fromCollect);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        mImageView = (ImageView) v.findViewById(R.id.imageView);
        mCollectView = (TextView) v.findViewById(R.id.collect_image);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (PlayerWealDetailActivity) getActivity();
        mImageUrl = getArguments().getString(IMAGE_DATA_EXTRA);
        mImageView.setTag(mImageUrl);
        // Loaded with corners rounded by 2 dp; taps on the picture go to the activity.
        mActivity.getImageFetcher().loadImage(mImageUrl, mImageView, 2);
        mImageView.setOnClickListener(mActivity);
        // Product screenshots are not pictures of the wall, so they cannot be collected.
        if (mActivity instanceof ImageDetailActivity) {
            mCollectView.setVisibility(View.GONE);
            return;
        }
        mCollectView.setOnClickListener(this);
        // A picture opened from the favourites is known to be collected, so no check is sent.
        // Otherwise it starts uncollected and is checked only for a logged-in user.
        if (getArguments().getBoolean(FROM_COLLECT_EXTRA)) {
            setCollected(true);
        } else {
            setCollected(false);
            if (UserManageUtil.isLogined(mActivity)) {
                MarketAPI.getCheckCollect(mActivity, this, UserManageUtil.getToken(mActivity), mImageUrl);
            }
        }
    }

    private void setCollected(boolean collected) {
        mCollected = collected;
        mCollectView.setSelected(collected);
        mCollectView.setText(collected ? R.string.title_collected : R.string.collect_sub1);
    }

    @Override
    public void onClick(View v) {
        // Without a login no request is made; with one, the current state picks remove or add.
        if (!UserManageUtil.isLogined(mActivity)) {
            DialogUtil.showLoginDialog(mActivity);
        } else if (mCollected) {
            MarketAPI.removeCollect(mActivity, this, UserManageUtil.getToken(mActivity), mImageUrl);
        } else {
            MarketAPI.addCollect(mActivity, this, UserManageUtil.getToken(mActivity), mImageUrl);
        }
    }

    @Override
    public void onSuccess(int method, Object obj) {
        boolean result = false;
        try {
            // A reply that fails to parse leaves result false, so an add or remove counts as
            // failed and a check shows uncollected.
            result = new JSONObject((String) obj).getBoolean("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (method == MarketAPI.ACTION_GET_USER_COLLECT_CHECK) {
            setCollected(result);
        } else if (!result) {
            onError(method, ApiAsyncTask.BUSSINESS_ERROR);
        } else if (method == MarketAPI.ACTION_GET_USER_COLLECT_ADD) {
            setCollected(true);
            // 收藏的图片同时保存到本地
            new CollectImageThread(mImageUrl).start();
            // Collecting a picture cancelled earlier takes it off the cancel list, so the
            // favourites page does not drop it.
            mActivity.removeCancelList(mImageUrl);
        } else {
            setCollected(false);
            mActivity.addCancelList(mImageUrl);
        }
    }

    @Override
    public void onError(int method, int statusCode) {
        // Every failure, including a failed check, only shows a toast; the toggle is left as it
        // was.
        Toast.makeText(mActivity, R.string.err_info, Toast.LENGTH_SHORT).show();
    }
}
