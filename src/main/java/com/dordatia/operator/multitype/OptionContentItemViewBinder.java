/*
 * Turns each OptionContentItem into a row inflated from item_op_option_content. Every view is
 * filled on each bind, since holders are reused between items. The click listener given to the
 * constructor receives the holder's position at click time together with the item bound to that
 * row.
 */
package com.dordatia.operator.multitype;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

import me.drakeet.multitype.ItemViewBinder;

/**
 * Binds OptionContentItem rows: label, value and a right arrow or delete glyph. A click reports
 * the position and the item.
 */
public class OptionContentItemViewBinder extends ItemViewBinder<OptionContentItem, OptionContentItemViewBinder.ViewHolder> {

    /**
     * May be null; clicks are then ignored.
     */
    private final MyOptionContentItemOnClickListener myOnClickListener;

    public OptionContentItemViewBinder(MyOptionContentItemOnClickListener myOnClickListener) {
        this.myOnClickListener = myOnClickListener;
    }

    @NonNull
    @Override
    protected ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new ViewHolder(inflater.inflate(R.layout.item_op_option_content, parent, false));
    }

    @Override
    protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull OptionContentItem item) {
        // Both branches set a background, so a recycled row never keeps the drawable of a previous
        // item.
        if (item.getBackgroundDrawable() != null) {
            holder.itemView.setBackground(item.getBackgroundDrawable());
        } else {
            holder.itemView.setBackgroundColor(Color.WHITE);
        }
        // Child rows are indented; the margin is reset for recycled holders.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.mTvKey.getLayoutParams();
        // 30 dp converted to pixels and truncated, for example 90 at density 3; 0 for top-level
        // rows.
        int indent = item.isChildItem() ? (int) (30 * holder.itemView.getResources().getDisplayMetrics().density) : 0;
        lp.setMargins(indent, 0, 0, 0);
        holder.mTvKey.setLayoutParams(lp);

        String alias = item.getAlias();
        // An alias that is null or empty falls back to the key.
        holder.mTvKey.setText(TextUtils.isEmpty(alias) ? item.getKey() : alias);
        int keyColor = item.getKeyColor();
        // -1 means no key color was set, so the default color is used.
        holder.mTvKey.setTextColor(keyColor != -1 ? keyColor : Color.parseColor("#333333"));
        holder.mTvValue.setText(item.getValue());

        // The arrow wins when both flags are set. With neither, the glyph view is hidden, so a
        // recycled row does not show a stale glyph.
        if (item.isShowRightArrow()) {
            holder.mTvRightArrow.setVisibility(View.VISIBLE);
            holder.mTvRightArrow.setText(holder.itemView.getContext().getString(R.string.fa_angle_right));
            holder.mTvRightArrow.setTextColor(Color.BLACK);
        } else if (item.isShowDeleteIcon()) {
            holder.mTvRightArrow.setVisibility(View.VISIBLE);
            holder.mTvRightArrow.setText(holder.itemView.getContext().getString(R.string.delete_icon));
            holder.mTvRightArrow.setTextColor(Color.RED);
        } else {
            holder.mTvRightArrow.setVisibility(View.GONE);
        }
        // Replaced on each bind; the position is looked up when the click happens, not when the
        // row is bound.
        holder.itemView.setOnClickListener(v -> {
            if (myOnClickListener != null) {
                myOnClickListener.onClick(getPosition(holder), item);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final MyTextView mTvKey;
        final MyTextView mTvValue;
        final MyTextView mTvRightArrow;

        ViewHolder(View itemView) {
            super(itemView);
            mTvKey = itemView.findViewById(R.id.tv_key);
            mTvValue = itemView.findViewById(R.id.tv_value);
            mTvRightArrow = itemView.findViewById(R.id.tv_right_arrow);
        }
    }

    /**
     * The item arrives as Object, so receivers cast it.
     */
    public interface MyOptionContentItemOnClickListener {
        void onClick(int position, Object item);
    }
}
