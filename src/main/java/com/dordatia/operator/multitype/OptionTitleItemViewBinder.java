/*
 * Turns OptionTitleItem entries into rows for a MultiType adapter. onCreateViewHolder inflates the
 * title layout once per holder, and onBindViewHolder fills that holder from the item each time it
 * is bound. A colour of -1 falls back to fixed greys, and the arrow view is visible only when the
 * item asks for it. A tap goes to the listener given at construction, with the holder's position
 * and the item.
 */
package com.dordatia.operator.multitype;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

import me.drakeet.multitype.ItemViewBinder;

/**
 * Binds section titles of option lists. A click reports the position and the item.
 */
public class OptionTitleItemViewBinder extends ItemViewBinder<OptionTitleItem, OptionTitleItemViewBinder.ViewHolder> {

    /**
     * May be null, in which case taps on title rows do nothing.
     */
    private final MyOptionTitleItemViewOnClickListener listener;

    public OptionTitleItemViewBinder(MyOptionTitleItemViewOnClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    protected ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return new ViewHolder(inflater.inflate(R.layout.item_op_option_title, parent, false));
    }

    @Override
    protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull OptionTitleItem item) {
        holder.mTvTitle.setText(item.getTitle());
        // Both colours are set on every bind, default or not, so a recycled holder never keeps an
        // earlier item's colour.
        holder.mTvTitle.setTextColor(item.getTitlecolor() != -1 ? item.getTitlecolor() : Color.parseColor("#888888"));
        holder.itemView.setBackgroundColor(item.getBackgroundColor() != -1 ? item.getBackgroundColor() : Color.parseColor("#F5F5F5"));
        // Visibility is set both ways on every bind because holders are recycled; the arrow glyph
        // is filled in only when it will be seen.
        holder.mTvRightArrow.setVisibility(item.isShowRightArrow() ? View.VISIBLE : View.GONE);
        if (item.isShowRightArrow()) {
            holder.mTvRightArrow.setText(holder.itemView.getContext().getString(R.string.fa_angle_right));
        }
        // A new listener is set on each bind and captures this item, while getPosition is read at
        // tap time, so it reports where the holder sits when tapped.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(getPosition(holder), item);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final MyTextView mTvTitle;
        final MyTextView mTvRightArrow;

        ViewHolder(View itemView) {
            super(itemView);
            mTvTitle = itemView.findViewById(R.id.tv_title);
            mTvRightArrow = itemView.findViewById(R.id.tv_right_arrow);
        }
    }

    /**
     * The item arrives as Object, so a receiver casts it back to OptionTitleItem to use it.
     */
    public interface MyOptionTitleItemViewOnClickListener {
        void onClick(int position, Object item);
    }
}
