/*
 * Turns SelectedableTextView entries into choice rows for a MultiType adapter. Each bind sets the
 * title, then either colours it green and shows the mark view when selected, or black with the
 * mark hidden when not. The arrow shows only when the item asks for it. A tap reports only the
 * holder's position, so the listener must look up the item and change its selected flag itself,
 * and the row changes look only after the adapter rebinds it.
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
 * Binds choice rows: a selected row is green with a check mark. A click reports the position.
 */
public class SelectedableTextViewViewBinder extends ItemViewBinder<SelectedableTextView, SelectedableTextViewViewBinder.ViewHolder> {

    /**
     * May be null, in which case taps on choice rows do nothing.
     */
    private final MyOnClickListener myOnClickListener;

    public SelectedableTextViewViewBinder(MyOnClickListener myOnClickListener) {
        this.myOnClickListener = myOnClickListener;
    }

    @NonNull
    @Override
    protected ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return new ViewHolder(inflater.inflate(R.layout.item_op_selectedable_text, parent, false));
    }

    @Override
    protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull SelectedableTextView item) {
        holder.mTvTitle.setText(item.getTitle());
        // Both branches set the colour and the mark's visibility, so a recycled holder never keeps
        // the other item's state.
        if (item.isSelected()) {
            holder.mTvTitle.setTextColor(Color.parseColor("#4CAF50"));
            holder.mTvRight.setVisibility(View.VISIBLE);
        } else {
            holder.mTvTitle.setTextColor(Color.BLACK);
            // INVISIBLE keeps the title the same width either way.
            holder.mTvRight.setVisibility(View.INVISIBLE);
        }
        // GONE here, unlike the mark's INVISIBLE, so a row without an arrow gives up that space.
        holder.mTvRightArrow.setVisibility(item.isShowArrow() ? View.VISIBLE : View.GONE);
        // Rebound on every bind, and the position is read when the tap happens; unlike
        // OptionTitleItemViewBinder, the item itself is not passed.
        holder.itemView.setOnClickListener(v -> {
            if (myOnClickListener != null) {
                myOnClickListener.onClick(getPosition(holder));
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final MyTextView mTvTitle;
        final MyTextView mTvRight;
        final MyTextView mTvRightArrow;

        ViewHolder(View itemView) {
            super(itemView);
            mTvTitle = itemView.findViewById(R.id.tv_title);
            mTvRight = itemView.findViewById(R.id.tv_right);
            mTvRightArrow = itemView.findViewById(R.id.tv_right_arrow);
        }
    }
}
