/*
 * A RecyclerView adapter that shows each CleanModel's icon, label and size in megabytes in a row.
 * The constructor copies the given list, so later changes to the caller's list do not reach it.
 * reset and removeAt change that copy and tell RecyclerView which rows went away.
 */
package com.dorritix.applocker.cleaner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorritix.applocker.R;

import java.util.ArrayList;
import java.util.List;

public class CleanerItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater layoutInflater;
    /**
     * Owned copy filled once in the constructor and changed only by reset and removeAt.
     */
    private final List<CleanModel> models = new ArrayList<>();

    public CleanerItemAdapter(Context context, List<CleanModel> list) {
        this.layoutInflater = LayoutInflater.from(context);
        this.models.addAll(list);
    }

    @Override
    public int getItemCount() {
        return models != null ? models.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new Holder(layoutInflater.inflate(R.layout.adapter_item_running_app, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        Holder holder = (Holder) viewHolder;
        final CleanModel model = models.get(i);
        holder.imageView.setImageDrawable(model.getDrawable());
        holder.title.setText(model.getLabel());
        // The size is shown as an integer followed by "MB", e.g. 45 becomes "45MB".
        holder.size.setText(model.getSize() + "MB");
    }

    public void reset() {
        if (models.size() > 0) {
            // The removal range is reported using the size before clearing; the list is emptied
            // right after, before RecyclerView next reads getItemCount.
            this.notifyItemRangeRemoved(0, models.size());
            models.clear();
        }
    }

    /**
     * An empty list makes this a no-op; otherwise position must be a valid index or remove throws
     * IndexOutOfBoundsException.
     */
    public void removeAt(int position) {
        if (models.size() > 0) {
            models.remove(position);
            this.notifyItemRemoved(position);
        }
    }

    static class Holder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView title;
        public TextView size;


        Holder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_appsIcon);
            title = itemView.findViewById(R.id.tv_appName);
            size = itemView.findViewById(R.id.tv_size);
        }
    }


}
