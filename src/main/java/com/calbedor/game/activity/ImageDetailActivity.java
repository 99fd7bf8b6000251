package com.calbedor.game.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.calbedor.game.modle.ProductDetail;
import com.calbedor.game.util.Constants;

import java.util.ArrayList;

/**
 * Full-screen screenshots of a product, opened on the tapped one. It is the picture viewer fed
 * with the product's screenshot URLs in place of a picture wall list.
 */
public class ImageDetailActivity extends PlayerWealDetailActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        ProductDetail product = (ProductDetail) intent.getSerializableExtra(Constants.EXTRA_PRDUCT_DETAIL);
        // Empty URLs are dropped as the product page drops them, so the screenshot index matches.
        ArrayList<String> urls = new ArrayList<String>();
        for (String url : product.getScreenshot()) {
            if (!TextUtils.isEmpty(url)) {
                urls.add(url);
            }
        }
        intent.putStringArrayListExtra("weallist", urls);
        // With no screenshot index given, the first screenshot opens.
        intent.putExtra("position", intent.getIntExtra(Constants.EXTRA_SCREENSHOT_ID, 0));
        super.onCreate(savedInstanceState);
    }
}
