package com.km.morph.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.km.morph.R;

import java.io.File;
import java.util.List;

/**
 * Grid of the images the app imported before, newest first as given; a tap hands back the file.
 */
public class RecentPhotoAdapter extends RecyclerView.Adapter<RecentPhotoAdapter.PhotoViewHolder> {

    public interface OnPhotoClickListener {
        void onPhotoClick(int index, File file);
    }

    private final Context context;
    private final List<File> files;
    private final OnPhotoClickListener listener;

    public RecentPhotoAdapter(Context context, List<File> files, OnPhotoClickListener listener) {
        this.context = context;
        this.files = files;
        this.listener = listener;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recent_photo, parent, false);
        return new PhotoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        File file = files.get(position);
        Glide.with(context).load(file).apply(new RequestOptions().centerCrop()).into(holder.imageView);
        holder.imageView.setOnClickListener(v -> listener.onPhotoClick(position, file));
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        PhotoViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_recent_photo);
        }
    }
}
