/*
 * Shows Android alert dialogs. One is a login prompt that can open the login chooser for a result.
 * The other two are download-confirmation tips: one starts a download on a rank-list adapter row,
 * the other on the product info screen. Only the login dialog is kept in the static mDialog, so
 * closeDialog affects that prompt alone and never the download tips. All methods create and show
 * dialogs, so they must run on the UI thread with a live Activity or Context.
 */
package com.calbedor.game.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.calbedor.game.ProductInfoActivity;
import com.calbedor.game.R;
import com.calbedor.game.usermanage.LogInChooseActivity;
import com.calbedor.game.widget.RankAdapter;

public class DialogUtil {

    /**
     * This static field is shared by every caller. Each showLoginDialog call overwrites it, so
     * closeDialog can cancel only the most recently created login dialog.
     */
    private static AlertDialog mDialog;
    /**
     * Passed to startActivityForResult. The calling activity's onActivityResult receives 1 and can
     * use it to recognise the login result.
     */
    private static final int REQUEST_CODE_LOGIN = 1;

    public static void showLoginDialog(final Activity activity) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity);
        if (builder != null) {
            builder.setTitle(R.string.tip).setMessage(R.string.login_tip);
            // The positive button only cancels the dialog. The negative button is the one that
            // leads to login.
            builder.setPositiveButton(R.string.login_tip_cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.cancel();
                            }

                        }
                    });
            builder.setNegativeButton(R.string.comment_login_tip_confirm,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.cancel();
                                // The dialog is cancelled first, then the chooser is started from
                                // the same activity, so the result returns to that activity.
                                toLogInChooseActivity(activity);
                            }
                        }
                    });
            mDialog = builder.create();
            if (mDialog != null)
                mDialog.show();
        }
    }

    private static void toLogInChooseActivity(Activity activity) {
        Intent intent = new Intent(activity, LogInChooseActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    public static void closeDialog() {
        // Does nothing if no login dialog has been created yet.
        if (mDialog != null)
            mDialog.cancel();
    }

    /**
     * Asks the user to confirm a download for the row at position. Confirming calls
     * rankadapter.startDownload(position). If the adapter is null, confirming just dismisses the
     * dialog. The dialog is kept in a local variable, so closeDialog cannot reach it.
     */
    public static void showLevelTipDialog(final Context context,
            final RankAdapter rankadapter, final int position) {

        Dialog dialog = null;
        AlertDialog.Builder mAlerBuilder = null;
        mAlerBuilder = new AlertDialog.Builder(context);
        if (mAlerBuilder != null) {
            mAlerBuilder.setTitle(R.string.tip);
            mAlerBuilder.setPositiveButton(R.string.down_apk,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (rankadapter != null) {
                                // position is captured when the dialog is built. If the adapter's
                                // data changes while the dialog is open, the click still uses that
                                // original index.
                                rankadapter.startDownload(position);
                            }
                            dialog.dismiss();
                        }
                    });

            mAlerBuilder.setNegativeButton(R.string.cancel_del,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            mAlerBuilder.setMessage(R.string.tip_message);

        }

        if (mAlerBuilder != null) {
            dialog = mAlerBuilder.create();
        }
        // A freshly created dialog is never already showing, so show runs whenever create returned
        // a dialog.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }

    }

    /**
     * Same flow as the rank-list variant, but confirming calls activity.startDownload(). The
     * context only feeds the builder, and a null activity makes confirming just dismiss the
     * dialog.
     */
    public static void showLevelTipDialog(final Context context,
            final ProductInfoActivity activity) {
        Dialog dialog = null;
        AlertDialog.Builder mAlerBuilder = null;
        mAlerBuilder = new AlertDialog.Builder(context);
        if (mAlerBuilder != null) {
            mAlerBuilder.setTitle(R.string.tip);
            mAlerBuilder.setPositiveButton(R.string.down_apk,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity != null) {
                                activity.startDownload();
                            }
                            dialog.dismiss();
                        }
                    });

            mAlerBuilder.setNegativeButton(R.string.cancel_del,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            mAlerBuilder.setMessage(R.string.tip_message);

        }

        if (mAlerBuilder != null) {
            dialog = mAlerBuilder.create();
        }
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
