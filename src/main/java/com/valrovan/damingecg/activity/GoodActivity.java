/*
 * Shows a health article built from resource ids passed as intent extras. A nonzero content type
 * shows the local layout, with a collapsing-toolbar title, an image loaded by Glide and the text
 * below it. Otherwise those views are hidden and the content string is shown as plain text in a
 * WebView. The up arrow closes the screen.
 */
package com.valrovan.damingecg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valrovan.damingecg.R;

/**
 * 健康提醒的文章展示界面
 */

public class GoodActivity extends AppCompatActivity {
    /**
     * Keys of the intent extras read in onCreate.
     */
    public static final String Good_TITLE = "good_title";
    public static final String Good_CONTENT = "good_content";
    public static final String Good_IMAGE = "good_image";
    public static final String Good_CONTTENT_TYPLE="content_type";
    public static final String KONOWLEDGE_TYPLE="knowledge_type";
    public static final int SPORT=0;
    public static final int FOOD=1;
    public static final int SLEEP=2;
    public static final int HEART=3;
    private int contentType;
    /**
     * These hold resource ids, not values: the title and content are string ids, and goodImageId
     * is a drawable id handed to Glide.
     */
    private int goodTitle;
    private int goodContent;
    private int goodImageId;
    private WebView mWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good);

        Intent intent=getIntent();
        // Missing extras read as 0, so an intent without a content type takes the WebView branch.
        goodTitle=intent.getIntExtra(Good_TITLE,0);
        goodContent=intent.getIntExtra(Good_CONTENT,0);
        goodImageId=intent.getIntExtra(Good_IMAGE,0);
        contentType=intent.getIntExtra(Good_CONTTENT_TYPLE,0);
        if(contentType != 0){
            showLocalArticle();
        }
        else {
            // Hides the app bar and the scrolling content so only the WebView shows.
            findViewById(R.id.good_appLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.good_nest).setVisibility(View.INVISIBLE);
            WebView webView = (WebView)findViewById(R.id.goodweb_view);
            WebSettings webSetting = webView.getSettings();
            webSetting.setJavaScriptEnabled(true);
            // A plain WebViewClient keeps page navigation inside this WebView instead of handing
            // it to an outside browser.
            webView.setWebViewClient(new WebViewClient());
            // Here goodContent is the id of a string resource that holds the page's text.
            webView.loadDataWithBaseURL(null, getString(goodContent), "text/plain", "utf-8", null);
        }



    }
    void showLocalArticle(){
        Toolbar toolbar= (Toolbar) findViewById(R.id.good_titleToolBar);
        CollapsingToolbarLayout collapsingToolbarLayout= (CollapsingToolbarLayout) findViewById(R.id.good_ToolbarLayout);
        ImageView img= (ImageView) findViewById(R.id.good_imgView);
        TextView content= (TextView) findViewById(R.id.good_contentText);
        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        // getSupportActionBar may return null, so the up arrow is only turned on when a bar
        // exists.
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        collapsingToolbarLayout.setTitle(getString(goodTitle));
        // Glide loads the drawable by its resource id and sets it on img.
        Glide.with(this).load(goodImageId).into(img);
        // setText with an int treats goodContent as a string resource id, not as a number.
        content.setText(goodContent);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The up arrow finishes this activity, which returns to the screen below it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
