/*
 * Shows a list of files as rows of their names, in the list's own order, and reports a tap back to
 * the browser screen as a position. The browser must index its own files the same way, so that
 * position N here means the same file there. The adapter keeps the list it is given and reads it
 * on every count and bind.
 */
package com.quateto.newstatus.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quateto.newstatus.R;
import com.quateto.newstatus.ui.VideoStoredInSDCard;

import java.io.File;
import java.util.List;

/**
 * Lists the browser's video files by name, in the order given. Tapping row N loads file N.
 */
public class SaveVideoAdapter extends RecyclerView.Adapter<SaveVideoAdapter.ViewHolder>
{
    private final List<File> files;
    private final int itemLayout;
    private final VideoStoredInSDCard browser;

    public SaveVideoAdapter(List<File> files, int itemLayout, VideoStoredInSDCard browser)
    {
        this.files = files;
        this.itemLayout = itemLayout;
        this.browser = browser;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView attaches each row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        holder.name.setText(files.get(position).getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The position is read when the tap happens, not when the row is bound, so it
                // stays correct if rows shift. It is -1 (NO_POSITION) if the row has left the
                // adapter.
                browser.loadVideo(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return files.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView name;

        ViewHolder(View itemView)
        {
            super(itemView);
            // The row layout must contain a view with the id videoName. Otherwise name is null and
            // binding throws.
            name = itemView.findViewById(R.id.videoName);
        }
    }
}
