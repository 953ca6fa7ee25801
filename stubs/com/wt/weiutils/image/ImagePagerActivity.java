// Stand-in for the maker's utility library com.wt.weiutils, which no registry serves: only the members this app calls.
package com.wt.weiutils.image;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Shows one image full screen: the entry at extra "image_index" of the ArrayList<String> extra
 * "image_urls". The app only references it (imageBrower, never called).
 */
public class ImagePagerActivity extends AppCompatActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(image);

        ArrayList<String> urls = (ArrayList<String>) getIntent().getSerializableExtra("image_urls");
        int index = getIntent().getIntExtra("image_index", 0);
        if (urls != null && index >= 0 && index < urls.size()) {
            Glide.with(this).load(urls.get(index)).into(image);
        }
    }
}
