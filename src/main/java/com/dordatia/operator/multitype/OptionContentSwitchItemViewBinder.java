/*
 * Inflates item_op_option_content_switch rows and sets the label, switch state, arrow and enabled
 * state from the item on every bind. A tap on an enabled switch stores the new state in the item
 * and then calls the listener.
 */
package com.dordatia.operator.multitype;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

import me.drakeet.multitype.ItemViewBinder;

/**
 * Binds OptionContentSwitchItem rows. A tap on the switch reports the position and its new state.
 */
public class OptionContentSwitchItemViewBinder extends ItemViewBinder<OptionContentSwitchItem, OptionContentSwitchItemViewBinder.ViewHolder> {

    /**
     * May be null; the item is still updated on a tap.
     */
    private final MyOptionContentSwitchItemOnCheckedChangeListener listener;

    public OptionContentSwitchItemViewBinder(MyOptionContentSwitchItemOnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    protected ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return new ViewHolder(inflater.inflate(R.layout.item_op_option_content_switch, parent, false));
    }

    @Override
    protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull OptionContentSwitchItem item) {
        String alias = item.getAlias();
        holder.mTvKey.setText(TextUtils.isEmpty(alias) ? item.getKey() : alias);
        // setChecked during binding does not call the click listener, so restoring a recycled
        // row's state reports nothing.
        holder.mSw.setChecked(item.isSelected());
        holder.mTvRightArrow.setVisibility(item.isShowRightArrow() ? View.VISIBLE : View.GONE);
        // The glyph text is only set when the arrow shows; a hidden arrow keeps whatever text it
        // had.
        if (item.isShowRightArrow()) {
            holder.mTvRightArrow.setText(holder.itemView.getContext().getString(R.string.fa_angle_right));
        }
        holder.mSw.setOnClickListener(v -> {
            // The switch has already toggled, so this is the new state.
            boolean isChecked = holder.mSw.isChecked();
            // Written back so the switch shows the same state when the row is bound again after
            // scrolling.
            item.setSelected(isChecked);
            if (listener != null) {
                // getPosition is read at tap time rather than captured at bind time.
                listener.onCheckedChanged(getPosition(holder), isChecked);
            }
        });
        // A disabled switch takes no taps, so neither the item nor the listener hears about one.
        holder.mSw.setClickable(item.isEnable());
        holder.mSw.setEnabled(item.isEnable());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final MyTextView mTvKey;
        final MyTextView mTvRightArrow;
        final Switch mSw;

        ViewHolder(View itemView) {
            super(itemView);
            mTvKey = itemView.findViewById(R.id.tv_key);
            mTvRightArrow = itemView.findViewById(R.id.tv_right_arrow);
            mSw = itemView.findViewById(R.id.sw);
        }
    }

    public interface MyOptionContentSwitchItemOnCheckedChangeListener {
        void onCheckedChanged(int position, boolean isChecked);
    }
}
