/*
 * Binds the given template list to grid cells. The list is kept by reference, not copied, so a
 * change to it shows only after the adapter is notified. onCreateViewHolder inflates a cell and
 * looks up its two views once, and onBindViewHolder fills them for a position.
 */
package com.morphlib.core.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.km.morph.R;
import com.morphlib.core.model.VideoTemplate;

import java.util.List;

/**
 * The grid of video templates: each cell shows the template's preview (from assets/preview) and
 * its name, marked when paid, and hands a tap to the listener.
 */
public class VideoTemplateAdapter extends RecyclerView.Adapter<VideoTemplateAdapter.ViewHolder> {

    public interface OnTemplateClickListener {
        void onTemplateClick(VideoTemplate template);
    }

    private final Context context;
    private final List<VideoTemplate> templates;
    private final OnTemplateClickListener listener;

    public VideoTemplateAdapter(Context context, List<VideoTemplate> templates, OnTemplateClickListener listener) {
        this.context = context;
        this.templates = templates;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the cell itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video_template, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VideoTemplate template = templates.get(position);
        // A paid template's name is formatted into lbl_template_paid; a free one is shown as it
        // is.
        holder.name.setText(template.isPaid()
                ? context.getString(R.string.lbl_template_paid, template.getName()) : template.getName());
        Glide.with(context)
                .load(Uri.parse("file:///android_asset/preview/" + template.getPreviewFile()))
                .into(holder.preview);
        // The listener is set again on each bind, so a recycled cell reports the template it now
        // shows.
        holder.itemView.setOnClickListener(v -> listener.onTemplateClick(template));
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView preview;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.iv_template_preview);
            name = itemView.findViewById(R.id.tv_template_name);
        }
    }
}
