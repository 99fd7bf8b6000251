/*
 * Callback for an API request sent after bonus points were already added locally. A success leaves
 * the stored count alone, and a failure subtracts addBonus again from the "bonus" preferences
 * entry for this actionType.
 */
package com.calbedor.game.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.calbedor.game.conn.ApiAsyncTask;

public class BonusAPIListener implements ApiAsyncTask.ApiRequestListener {

    private Context context;
    private int actionType;
    private int addBonus;

    public BonusAPIListener(Context context, int actionType, int addBonus) {
        this.context = context;
        this.actionType = actionType;
        this.addBonus = addBonus;
    }

    @Override
    public void onSuccess(int method, Object data) {
    }

    @Override
    public void onError(int method, int statusCode) {
        // 当 api 请求失败时，回滚网络请求中增加的积分数
        SharedPreferences bonus = context.getSharedPreferences("bonus", Context.MODE_PRIVATE);
        // Defaulting to addBonus makes a missing key roll back to 0; with 7 stored and addBonus 3
        // the entry becomes 4, and with 2 stored it is clamped to 0 instead of -1.
        int existsBonus = bonus.getInt("user_action_" + actionType, addBonus);
        bonus.edit()
                .putInt("user_action_" + actionType, existsBonus - addBonus > 0 ? existsBonus - addBonus : 0)
                .commit();
    }
}
