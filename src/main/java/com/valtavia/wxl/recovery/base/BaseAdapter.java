package com.valtavia.wxl.recovery.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.wt.weiutils.listener.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters. Rows live in the list given to the constructor: updateDataClear and
 * updateData change that same list, so the caller can keep indexing its own reference. A tap on a
 * row goes to the ItemClickListener registered with setListener; views inside a row can use click.
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context context;
    protected ArrayList<T> list;
    protected View.OnClickListener click;
    protected LayoutInflater inflater;
    private ItemClickListener listener;

    public BaseAdapter(Context context, ArrayList<T> list, View.OnClickListener click) {
        this.context = context;
        this.list = list;
        this.click = click;
        this.inflater = LayoutInflater.from(context);
    }

    public abstract RecyclerView.ViewHolder onCreateView(ViewGroup parent, int viewType);

    /**
     * Called instead of onBindViewHolder(holder, position) when the change carries a payload
     * (notifyItemChanged(position, payload)).
     */
    public abstract void onUpdateHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads);

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder = onCreateView(parent, viewType);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onLongClick(position);
                }
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            onUpdateHolder(holder, position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Registers the row click listener.
     */
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the rows with data. The constructor's list is refilled rather than replaced.
     */
    public void updateDataClear(List<T> data) {
        ArrayList<T> copy = new ArrayList<>(data);
        list.clear();
        list.addAll(copy);
        notifyDataSetChanged();
    }

    /**
     * Appends data, as for the next page.
     */
    public void updateData(List<T> data) {
        list.addAll(data);
        notifyDataSetChanged();
    }
}
