/*
 * Binds a list of GameDetail items to grid cells that show an icon and a name. While flag is true,
 * each cell shows a delete area and its delete icon starts an endless rocking rotation. The
 * rocking uses two RotateAnimation objects that restart each other for as long as mNeedShake stays
 * true. Tapping a delete area sends message what=1 to the supplied Handler, with the cell position
 * in arg1 and the item's package name in obj.
 */
package com.calbedor.game.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbedor.game.R;
import com.calbedor.game.modle.GameDetail;

import java.util.List;

public class GradViewAdapter extends BaseAdapter {
	private List<GameDetail> imagesList;
	/**
	 * When true, the next getView calls show the delete area and start shaking; when false, they
	 * hide it.
	 */
	boolean flag = false;
	private Context context;

	private static final int ICON_WIDTH = 80;
	private static final int ICON_HEIGHT = 94;
	private static final int ANIMATION_DURATION = 80;
	/**
	 * Scales the icon size when the rotation pivot is computed in shakeAnimation.
	 */
	float mDensity;

	/**
	 * Rotation amplitudes in degrees; shakeAnimation picks one by an index taken modulo 5.
	 */
	private static final float DEGREE_0 = 1.8f;
	private static final float DEGREE_1 = -2.0f;
	private static final float DEGREE_2 = 2.0f;
	private static final float DEGREE_3 = -1.5f;
	private static final float DEGREE_4 = 1.5f;

	private boolean mNeedShake = false;
	/**
	 * Reset to the list size at the start of every shakeAnimation call, then incremented, so its
	 * value does not carry over from one call to the next.
	 */
	public int mCount = 0;
	
	Handler mHandler;
	public GradViewAdapter(Context context) {
		this.context = context;
	}

	public GradViewAdapter(Context context, List<GameDetail> gameDetails, Handler handler) {
		super();
		this.context = context;
		this.imagesList = gameDetails;
		this.mHandler = handler;
	}

	public void setGameDetail(List<GameDetail> gameDetails) {
		this.imagesList = gameDetails;
	}

	/**
	 * Precondition: imagesList must already be set, either by the three-argument constructor or by
	 * setGameDetail, because the one-argument constructor leaves it null.
	 */
	@Override
	public int getCount() {
		return imagesList.size();
	}
	
	public void setFlag(boolean flag){
		this.flag = flag;
	}
	
	public boolean getFlag(){
		return flag;
	}

	/**
	 * Returns the position itself rather than the GameDetail at that position.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// With a null or empty list nothing is inflated, and the convertView passed in, which may
		// be null, is returned as it is.
		if (imagesList != null && imagesList.size() != 0) {
			GrideViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.my_game_page_item, null);
				holder = new GrideViewHolder();
				holder.gameIcon = (ImageView) convertView
						.findViewById(R.id.photo);
				holder.deleteLL = (LinearLayout) convertView.findViewById(R.id.delete_ll);
				holder.gameName = (TextView) convertView
						.findViewById(R.id.gamename);
				holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete);
				convertView.setTag(holder);
			} else {
				holder = (GrideViewHolder) convertView.getTag();
			}
			GameDetail gameDetail = imagesList.get(position);
			holder.gameIcon.setImageDrawable(gameDetail.getDrawable());
			holder.gameName.setText(gameDetail.getName());
			// The item is stored on the delete area, so the click listener reads whichever item is
			// bound to that view when it is clicked.
			holder.deleteLL.setTag(gameDetail);
           Log.i("other", position+" "+flag);
			if (flag) {
				mNeedShake = true;
				holder.deleteLL.setVisibility(View.VISIBLE);
				shakeAnimation(holder.deleteIcon);
			} else {
				holder.deleteLL.setVisibility(View.GONE);
			}
			// A new listener replaces the old one on every bind, and it captures this call's
			// position for arg1.
			holder.deleteLL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameDetail gameDetail = (GameDetail) v.getTag();
					Message message = new Message();
					message.what = 1;
					message.arg1 = position;
					message.obj = gameDetail.getPackagerName();
					mHandler.sendMessage(message);
				}
			});
		}
		return convertView;
	}
	
	private void shakeAnimation(final View v) {
		// Because mCount is reset to the list size on every call, c equals size % 5 for every cell
		// in the same pass; with 7 items, c = 2 and each icon swings between 2.0 and -2.0 degrees.
		mCount = imagesList.size();
        int c =  (mCount++) % 5;
        float rotate = 0.0f;
        if (c == 0) {
            rotate = DEGREE_0;
        } else if (c == 1) {
            rotate = DEGREE_1;
        } else if (c == 2) {
            rotate = DEGREE_2;
        } else if (c == 3) {
            rotate = DEGREE_3;
        } else {
            rotate = DEGREE_4;
        }
        
        // Both animations pivot at the icon's centre, taken as half of ICON_WIDTH and ICON_HEIGHT
        // times mDensity.
        final RotateAnimation mra = new RotateAnimation(rotate, -rotate, 
                mDensity * ICON_WIDTH / 2, mDensity * ICON_HEIGHT / 2);
        final RotateAnimation mrb = new RotateAnimation(-rotate, rotate, 
                mDensity * ICON_WIDTH / 2, mDensity * ICON_HEIGHT / 2);
        
        mra.setDuration(ANIMATION_DURATION);
        mrb.setDuration(ANIMATION_DURATION);
        
        // When mra ends, it is reset and mrb is started; mrb does the reverse, so the view rocks
        // back and forth until mNeedShake is false when one of them finishes.
        mra.setAnimationListener(new Animation.AnimationListener() {
            // 动画结束时，利用反方向旋转，开始反向动画
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mNeedShake) {
                    mra.reset();
                    v.startAnimation(mrb);
                }
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }

            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
        });
        
        mrb.setAnimationListener(new Animation.AnimationListener() {
            // 动画结束时，利用反方向旋转，开始反向动画
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mNeedShake) {
                    mrb.reset();
                    v.startAnimation(mra);
                }
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }

            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
        });
        
        v.startAnimation(mra);
	}
	
	static class GrideViewHolder {
		ImageView gameIcon;
		LinearLayout deleteLL;
		TextView gameName;
		ImageView deleteIcon;
	}

}
