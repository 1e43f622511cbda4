/*
 * Shows a list of articles and shares a tapped one. onCreate sets the layout, creates an
 * ArticlePresenter bound to this view, configures the RecyclerView and then calls the presenter's
 * start. The presenter reports back through showArticles, showMessage and showErrorMessage.
 * showArticles keeps the array in dataJArr and installs a new ArticleAdapter over the same array,
 * so onItemClick and the rows index one array. Views are looked up through findCachedViewById,
 * which keeps one entry per id.
 */
package com.garbevan.article;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.SnackbarUtils;
import com.bumptech.glide.Glide;
import com.garbevan.R;
import com.garbevan.share.ShareHelper;
import com.garbevan.user.UserIdHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ArticleActivity extends AppCompatActivity implements ArticleContract.View {

    public ArticleContract.Presenter presenter;
    /**
     * Array last passed to showArticles; onItemClick indexes it by row position, so it stays null
     * until the presenter has delivered data.
     */
    private JSONArray dataJArr;
    /**
     * Created lazily by findCachedViewById; maps a view id to the view found for it.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * Binds each JSON object of the given array to one item_article row; the item count is the
     * array's length.
     */
    public final class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> {
        private final JSONArray data;

        public ArticleAdapter(JSONArray data) {
            super();
            this.data = data;
        }

        @Override
        public int getItemCount() {
            return data.length();
        }

        @Override
        public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ArticleActivity.this).inflate(R.layout.item_article, parent, false);
            // Every row sends its clicks to the activity's onItemClick, which derives the position
            // from the clicked view, so recycled rows need no position stored at creation.
            view.setOnClickListener(ArticleActivity.this::onItemClick);
            return new ArticleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ArticleViewHolder holder, int position) {
            // Reads the keys pict (an image address handed to Glide), title and content; optString
            // does not throw when a key is missing.
            JSONObject item = data.optJSONObject(position);

            Glide.with(ArticleActivity.this).load(item.optString("pict")).into(holder != null ? holder.getImageIv() : null);
            if (holder != null) {
                TextView titleTv = holder.getTitleTv();
                if (titleTv != null) {
                    titleTv.setText(item.optString("title"));
                }
            }
            if (holder != null) {
                TextView contentTv = holder.getContentTv();
                if (contentTv != null) {
                    contentTv.setText(item.optString("content"));
                }
            }
        }

        public final class ArticleViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageIv;
            public TextView titleTv;
            public TextView contentTv;

            /**
             * Finds the image and both text views once per inflated row, so each later bind reuses
             * them.
             */
            public ArticleViewHolder(View view) {
                super(view);
                if (view != null) {
                    imageIv = view.findViewById(R.id.imgItemArticle);
                    titleTv = view.findViewById(R.id.tvItemArticleTitle);
                    contentTv = view.findViewById(R.id.tvItemArticleContent);
                }
            }

            public final ImageView getImageIv() {
                return imageIv;
            }

            public final TextView getTitleTv() {
                return titleTv;
            }

            public final TextView getContentTv() {
                return contentTv;
            }
        }
    }

    private void initPresenter() {
        setPresenter(new ArticlePresenter(this));
    }

    /**
     * Sets a fixed action-bar title and gives the list a linear layout with dividers drawn along
     * that layout's orientation; setHasFixedSize tells the RecyclerView that adapter changes do
     * not alter its own size.
     */
    private void initView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("新人推荐");
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        DividerItemDecoration deco = new DividerItemDecoration(this, layoutManager.getOrientation());

        ((RecyclerView) findCachedViewById(R.id.articleRv)).setHasFixedSize(true);
        ((RecyclerView) findCachedViewById(R.id.articleRv)).setLayoutManager(layoutManager);
        ((RecyclerView) findCachedViewById(R.id.articleRv)).addItemDecoration(deco);
    }

    private void initListeners() {
    }

    @Override
    public void showArticles(JSONArray data) {
        // Stored before the adapter is set, so a click on any new row resolves against the same
        // array.
        dataJArr = data;
        ((RecyclerView) findCachedViewById(R.id.articleRv)).setAdapter(new ArticleAdapter(data));
    }

    public void setPresenter(ArticleContract.Presenter presenter) {
        this.presenter = presenter;
    }

    public ArticleContract.Presenter getPresenter() {
        return presenter;
    }

    @Override
    public void showMessage(String msg) {
        // The snackbar is anchored to the first child of the content frame.
        View content = findViewById(android.R.id.content);
        // The anchor is the first child of the android.R.id.content frame, the root inflated from
        // activity_article; when there is no such child, a NullPointerException is thrown and
        // nothing is shown.
        ViewGroup contentGroup = content instanceof ViewGroup ? (ViewGroup) content : null;
        View anchor = null;
        if (contentGroup != null) {
            anchor = contentGroup.getChildAt(0);
        }
        if (anchor == null) {
            throw new NullPointerException();
        }
        // Shown for 2000 milliseconds.
        SnackbarUtils.with(anchor)
                .setDuration(2000)
                .setMessage(msg)
                .show();
    }

    @Override
    public void showProgress(boolean show, String msg) {
    }

    /** Looks up a view by id once and caches it for later calls. */
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        // A stored null entry, left when findViewById finds nothing, is looked up again on the
        // next call. Example: the first articleRv call in initView runs findViewById and stores
        // the RecyclerView, and the two later calls there and the one in showArticles read it from
        // the map.
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void showErrorMessage(String msg) {
        // Same anchor rule and duration as showMessage, but shown with the error style.
        View content = findViewById(android.R.id.content);
        ViewGroup contentGroup = content instanceof ViewGroup ? (ViewGroup) content : null;
        View anchor = null;
        if (contentGroup != null) {
            anchor = contentGroup.getChildAt(0);
        }
        if (anchor == null) {
            throw new NullPointerException();
        }
        SnackbarUtils.with(anchor)
                .setDuration(2000)
                .setMessage(msg)
                .showError();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView, which calls methods on the RecyclerView
        // found by id.
        setContentView(R.layout.activity_article);

        initPresenter();
        initView();
        initListeners();

        // Called last, after the presenter and the list are set up, so results delivered through
        // showArticles find a configured RecyclerView.
        getPresenter().start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_article, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the close item finishes the activity; true is returned for every item, so no
        // selection is passed on.
        if (item != null && item.getItemId() == R.id.close) {
            finish();
        }

        return true;
    }

    public final void onItemClick(View view) {
        // The clicked row's layout position indexes dataJArr, the array backing the current
        // adapter.
        int position = ((RecyclerView) findCachedViewById(R.id.articleRv)).getChildLayoutPosition(view);
        JSONObject data = dataJArr.optJSONObject(position);
        // Appends the current user id as the upid query parameter; for example url "a" and id 7
        // give "a?upid=7".
        String url = data.optString("url") + "?upid=" + UserIdHelper.getUserId();
        String title = data.optString("title");
        String content = data.optString("content");
        String imageStrUrl = data.optString("pict");
        // Hands link, title, description and image address to ShareHelper for sharing to a chat
        // session.
        ShareHelper.INSTANCE.share2WeChatSession(this, url, title, content, imageStrUrl);
    }

}
