/*
 * Shows the paged comment list for one product and lets the user add a comment. onCreate reads the
 * product uid and the total count from the launching intent and requests page 1. onSuccess passes
 * each returned page to handleList, and onScrollStateChanged asks for the next page when scrolling
 * stops; page, isLoading and hasNoMoreData are shared between them so only one request is out at a
 * time and paging stops after a short page. Writing a comment checks the network and login state,
 * then opens the add-comment screen for a result, and onActivityResult puts the new comment at the
 * top and raises the shown total.
 */
package com.calbedor.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.loadimage.Utils;
import com.calbedor.game.modle.Comment;
import com.calbedor.game.modle.UserInfo;
import com.calbedor.game.usermanage.LogInChooseActivity;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.util.StringUtils;
import com.calbedor.game.widget.CommentAdapter;

import java.util.ArrayList;
import java.util.List;

public class GameCommentActivity extends BaseActivity implements View.OnClickListener,
        ApiAsyncTask.ApiRequestListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Request code for the login chooser; onActivityResult tells its result apart from
     * SEND_COMMENT_REQUEST (0) by this value.
     */
    public static final int REQUEST_CODE_LOGIN = 1;

    /**
     * List footer holding the loading text and spinner; it is shown only while a later page loads
     * and is removed from the list once the last page arrives.
     */
    private RelativeLayout mFooterRelative;

    private TextView mFooterTextView;

    private ProgressBar mFooterProgressBar;

    /**
     * Next page number to request, starting at 1; handleList raises it only after a non-empty
     * page, so a failed or empty request is asked for again with the same number.
     */
    private int page = 1;

    /**
     * Set by handleList when a page has fewer than 20 items; after that, scrolling only shows a
     * no-more-data toast.
     */
    private boolean hasNoMoreData;

    /** True while a page request is out; scrolling asks for no other page meanwhile. */
    private boolean isLoading;

    /**
     * Product id from the intent; when it is empty, onCreate requests no comments.
     */
    private String productUid;

    private ListView mCommentListView;

    private CommentAdapter mCommentAdapter;

    /**
     * Backing list shared with the adapter: pages are appended at the end, a newly posted comment
     * goes in at index 0, and the adapter is notified after each change.
     */
    private List<Comment> mCommentList = new ArrayList<Comment>();

    private static final int SEND_COMMENT_REQUEST = 0;

    /**
     * Total comment count from the intent, kept as text; onActivityResult parses it and adds
     * myCount to it.
     */
    private String commentNumber;

    /**
     * Time of the last accepted write-comment tap, used by onClick to ignore taps within 2 seconds
     * of it.
     */
    private long mTime = 0;

    private TextView app_game_conment_number;

    /**
     * Number of comments posted from this screen so far, added to commentNumber for the shown
     * total.
     */
    private int myCount = 0;

    /**
     * Loads comment avatars; its cache and work state follow onResume, onPause and onDestroy.
     */
    private ImageFetcher mImageFetcher;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_comment);
        // initData must run before the header text is built, because the total comes from
        // commentNumber, and initView must run before the footer and adapter are attached to the
        // list.
        initData();
        initView();
        String commentNum = String.format(
                getResources().getString(R.string.total_comments), ""
                        + commentNumber);
        app_game_conment_number.setText(commentNum);
        mCommentAdapter = new CommentAdapter(this, mCommentList,mImageFetcher);
        // The footer is added before setAdapter, which older platform versions require for footer
        // views; it stays hidden until a scroll starts a load.
        mCommentListView.addFooterView(mFooterRelative);
        mCommentListView.setAdapter(mCommentAdapter);
        mCommentListView.setOnItemClickListener(this);
        mCommentListView.setOnScrollListener(this);
        mCommentListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Id 3 is the loading dialog built in onCreateDialog, shown only while the first page
        // is requested; onSuccess and onError remove it.
        if (!TextUtils.isEmpty(productUid)) {
            showDialog(3);
            isLoading = true;
            // isLoading is set first, so a scroll stop during the first request asks for nothing
            // more.
            MarketAPI.getComments(this, this, productUid, page);
        }
    }

    private void initView() {
        findViewById(R.id.writeComment).setOnClickListener(this);
        findViewById(R.id.back_icon).setOnClickListener(this);
        ((TextView)findViewById(R.id.title_txt)).setText(R.string.all_comments);
        findViewById(R.id.download_manager).setVisibility(View.GONE);
        findViewById(R.id.mserch).setVisibility(View.GONE);
        // Inflated with no parent so it can be attached later as a list footer, and hidden from
        // the start.
        mFooterRelative = (RelativeLayout) LayoutInflater.from(this).inflate(
                R.layout.footer, null);
        mFooterRelative.setVisibility(View.GONE);
        mFooterTextView = (TextView) mFooterRelative
                .findViewById(R.id.footer_text);
        mFooterProgressBar = (ProgressBar) mFooterRelative
                .findViewById(R.id.footer_loading);
        app_game_conment_number = (TextView) findViewById(R.id.app_game_comment_number);
        mCommentListView = (ListView) findViewById(R.id.app_comment_list);
        // Avatar fetcher at 100 by 100 px, with the default head image as placeholder.
        mImageFetcher = Utils.getImageFetcher(this, 100, 100,
                R.drawable.user_head_default);
    }

    @Override
    protected void onResume() {
        // Lets image work run again after onPause told it to quit early.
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
        // While the screen is hidden, work is unpaused but pending loads are told to quit early,
        // and the cache is flushed.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        super.onPause();
    }

    private void initData() {
        Intent intent = getIntent();
        productUid = intent.getStringExtra("productUid");
        commentNumber = intent.getStringExtra("commentNumber");
    }

    @Override
    public void onSuccess(int method, final Object obj) {
        // Both request kinds end here, so the loading dialog and footer are cleared whatever was
        // asked; isLoading is reset only for comment requests.
        this.removeDialog(3);
        mFooterRelative.setVisibility(View.GONE);
        if (MarketAPI.ACTION_GET_COMMENTS == method) {
            isLoading = false;
            List<Comment> comments = (List<Comment>) obj;
            // An empty or null page changes nothing: page and hasNoMoreData stay as they were, so
            // the next scroll stop asks for the same page again.
            if (comments != null && comments.size() > 0) {
                handleList(comments);
            }
        } else if (MarketAPI.ACTION_GET_USERINFO == method) {
            final UserInfo userInfo = (UserInfo) obj;
            if (userInfo != null) {
                UserManageUtil.saveUserInfo(this, userInfo);
            }
        }
    }

    /**
     * Appends one page: raises page, copies each comment onto the shared list, refreshes the
     * adapter and resets the footer to its idle text. A page of fewer than 20 ends paging; for
     * example, 20 items leave paging on and move page from 1 to 2, while 7 items set hasNoMoreData
     * and drop the footer.
     */
    private void handleList(List<Comment> comments) {
        ArrayList<Comment> tmpList;
        tmpList = (ArrayList<Comment>) comments;
        if (null != tmpList && tmpList.size() > 0) {
            page++;
            for (Comment comment : tmpList) {
                mCommentList.add(comment);
            }
            mCommentAdapter.notifyDataSetChanged();
            mFooterTextView
                    .setText(getResources().getString(R.string.more));
            mFooterProgressBar.setVisibility(View.GONE);
            if (tmpList.size() < 20) {
                hasNoMoreData = true;
                mCommentListView.removeFooterView(mFooterRelative);
            }
        }
    }

    @Override
    public void onError(int method, int statusCode) {
        this.removeDialog(3);
        mFooterRelative.setVisibility(View.GONE);
        if (MarketAPI.ACTION_GET_COMMENTS == method) {
            isLoading = false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog wait_pd = null;
        switch (id) {
            case 3:
                wait_pd = new ProgressDialog(this);
                wait_pd.setMessage(getResources()
                        .getString(R.string.footer_loading));
                break;
        }
        return wait_pd;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    /**
     * Loads the next page each time scrolling comes to rest, unless a page request is still in
     * flight.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !isLoading) {
            if (!hasNoMoreData) {
                // isLoading is set before the request goes out, so later idle events start nothing
                // until onSuccess or onError clears it.
                isLoading = true;
                mFooterRelative.setVisibility(View.VISIBLE);
                mFooterTextView.setText(getResources().getString(
                        R.string.footer_loading));
                mFooterProgressBar.setVisibility(View.VISIBLE);
                MarketAPI.getComments(this, this, productUid, page);
            } else {
                Toast.makeText(this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            final Intent data) {
        // Only results with RESULT_OK and data are used; a cancelled screen changes nothing.
        if (resultCode == RESULT_OK && null != data) {
            if (requestCode == SEND_COMMENT_REQUEST) {
                Log.e("comment1", requestCode + "|" + resultCode + "|" + data);
                // Builds a local comment from the extras returned by the add-comment screen, with
                // a score of 60 when none is given, and stamps it with the current time, so it
                // shows at once without reloading the list.
                Comment myComment = new Comment();
                myComment.setName(data.getStringExtra("username"));
                myComment.setContent(data.getStringExtra("comment"));
                myComment.setScore(data.getIntExtra("score", 60));
                long timeMillis = System.currentTimeMillis();
                String millisecond = StringUtils.getDateTimeByMillisecond(""
                        + timeMillis);
                myComment.setCreateTime(millisecond);
                mCommentList.add(0, myComment);
                mCommentAdapter.notifyDataSetChanged();
                // The shown total is the intent's count plus every comment posted here: with
                // commentNumber "12", the first post shows 13 and the second 14, since myCount
                // grows each time while the base stays the same.
                int parseInt = Integer.parseInt(commentNumber);
                myCount++;
                parseInt += myCount;
                String commentNum = String.format(
                        getResources().getString(R.string.total_comments), ""
                                + parseInt);
                app_game_conment_number.setText(commentNum);
            } else if (requestCode == REQUEST_CODE_LOGIN) {
                // After login, the access token is used to fetch user info, which onSuccess saves,
                // and the add-comment screen opens without waiting for that reply.
                MarketAPI.getUserInfo(this, this, data.getExtras().getString("mc_access_token"),"gamecenter");
                toAddCommentActivity();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.writeComment:
                // Taps within 2 seconds of the last accepted one do nothing; a tap 1.5 s later is
                // ignored and does not move mTime.
                if ((System.currentTimeMillis() - mTime) < 2 * 1000) {
                } else {
                    mTime = System.currentTimeMillis();
                    // mTime is updated before the network check, so even a tap that only shows the
                    // no-network toast starts a new 2 second window.
                    if(!HttpUtils.isNetworkAvailable(mContext)){
                        Toast.makeText(mContext, R.string.no_net_msg, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(UserManageUtil.isLogined(this)){
                        toAddCommentActivity();
                    } else {
                        showLoginDialog();
                    }
                }
                break;
            case R.id.back_icon:
                finish();
                break;
        }
    }

    /**
     * Passes the product uid and waits for a result under SEND_COMMENT_REQUEST, which
     * onActivityResult adds to the list.
     */
    private void toAddCommentActivity(){
        Intent intent = new Intent(this, AddCommentActivity.class);
        intent.putExtra("uid", productUid);
        startActivityForResult(intent, SEND_COMMENT_REQUEST);
    }

    /**
     * Its result returns under REQUEST_CODE_LOGIN, where onActivityResult fetches user info and
     * then opens the add-comment screen.
     */
    private void toLogInChooseActivity(){
        Intent intent = new Intent(mContext, LogInChooseActivity.class);
        startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    /**
     * Asks whether to log in: the negative button opens the add-comment screen without logging in,
     * and the positive one opens the login chooser.
     */
    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(GameCommentActivity.this);
        if (builder != null) {
            builder.setTitle(R.string.tip).setMessage(R.string.comment_login_tip);
            builder.setNegativeButton(
                    R.string.comment_login_tip_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.cancel();
                            }
                            toAddCommentActivity();
                        }
                    });
            builder.setPositiveButton(
                    R.string.comment_login_tip_confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.cancel();
                            }
                            toLogInChooseActivity();
                        }
                    });
            AlertDialog dialog = builder.create();
            if (dialog != null)
                dialog.show();
        }
    }
}
