/*
 * Binds a list of intruder photos to rows of R.layout.intruder_item. The adapter keeps its own
 * copy of the list, so callers must keep their list in step through removeItem. Photos load
 * through Picasso. Click and long-click events are forwarded to ItemListener by position.
 * Selection lives in each IntruderItem; the selectable flag only decides whether empty boxes are
 * shown too.
 */
package com.galberia.applocker.intruders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberia.applocker.pro.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows one row per intruder photo: the photo, the app name, the date and the number. A click or
 * long click is passed to the listener with the row's position. Selected rows show a ticked box;
 * while selectable, the other rows show an empty one.
 */
public class IntruderAdapter extends RecyclerView.Adapter<IntruderAdapter.IntruderViewHolder> {

    public interface ItemListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    /**
     * The listener must not be null: every click calls it directly.
     */
    private ItemListener listener;
    private Context context;
    private List<IntruderItem> items;
    /**
     * While true, every row shows a check box, ticked or not. While false, only selected rows show
     * one.
     */
    private boolean selectable = false;

    public IntruderAdapter(ItemListener listener, Context context, List<IntruderItem> items) {
        this.listener = listener;
        this.context = context;
        // A copy, so the caller removes from its own list and the adapter from this one.
        this.items = new ArrayList<>(items);
    }

    /**
     * The position indexes the adapter's copy. notifyItemRemoved animates the row out and shifts
     * later rows up without rebinding them.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Every row's box visibility may change, so all rows are rebound.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public IntruderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.intruder_item, parent, false);
        return new IntruderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final IntruderViewHolder holder, int position) {
        IntruderItem item = items.get(position);
        // fit() waits for the view's size and scales the file down to it, and centerCrop fills the
        // square without stretching.
        Picasso.with(context).load(new File(item.getPath())).fit().centerCrop().into(holder.photoView);
        holder.appNameView.setText(item.appName);
        // The format follows the device locale: a medium date with a short time.
        holder.dateView.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(item.time)));
        holder.numberView.setText(String.valueOf(item.number));
        holder.checkBox.setChecked(item.isSelected());
        // A selected row always shows its box; an unselected one shows it only while selectable.
        holder.checkBox.setVisibility(selectable || item.isSelected() ? View.VISIBLE : View.GONE);

        // The position is read at click time rather than captured from this bind, because
        // removeItem shifts rows without rebinding them. It can be RecyclerView.NO_POSITION (-1)
        // while a change is pending, and it is passed on unchanged.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(holder.getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    /**
     * Looks each child view up once per holder, so binding does not search the layout again.
     */
    public class IntruderViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView;
        TextView appNameView;
        TextView dateView;
        TextView numberView;
        CheckBox checkBox;

        public IntruderViewHolder(View itemView) {
            super(itemView);
            photoView = (ImageView) itemView.findViewById(R.id.intruder_photo);
            appNameView = (TextView) itemView.findViewById(R.id.intruder_app_name);
            dateView = (TextView) itemView.findViewById(R.id.intruder_date);
            numberView = (TextView) itemView.findViewById(R.id.intruder_number);
            checkBox = (CheckBox) itemView.findViewById(R.id.intruder_check);
        }
    }
}
