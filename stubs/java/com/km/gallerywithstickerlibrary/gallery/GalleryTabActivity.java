/*
 * Stand-in for the maker's gallery library: a grid of the device's images from the media store,
 * newest first, under the title of GalleryIntentKeys.EXTRA_TITLE; a tap returns the image's file
 * as the "path" extra with RESULT_OK.
 */
package com.km.gallerywithstickerlibrary.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.km.morph.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryTabActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_tab);
        Toolbar toolbar = findViewById(R.id.gallery_toolbar);
        toolbar.setTitle(getIntent().getStringExtra(GalleryIntentKeys.EXTRA_TITLE));
        final List<String> paths = queryImages();
        GridView grid = findViewById(R.id.gallery_grid);
        grid.setAdapter(new ArrayAdapter<String>(this, 0, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                int size = getResources().getDisplayMetrics().widthPixels / 3;
                view.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, size));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(GalleryTabActivity.this).load(new File(paths.get(position))).into(view);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("path", paths.get(position)));
                finish();
            }
        });
    }

    private List<String> queryImages() {
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).exists()) paths.add(path);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return paths;
    }
}
