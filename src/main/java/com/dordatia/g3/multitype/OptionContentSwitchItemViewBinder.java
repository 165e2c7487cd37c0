/*
 * Binds OptionContentSwitchItem rows made of a label, a Switch and an optional arrow, and reports
 * switch taps with the row position and the new checked state. Click listeners are attached once
 * per holder, on its first bind, and later binds skip them. The listener reads the holder and its
 * position only when a click happens, so it stays right after the holder is recycled. Per-item
 * state such as the label, checked state, margin, arrow and clickability is applied again on every
 * bind.
 */
package com.dordatia.g3.multitype;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

import me.drakeet.multitype.ItemViewBinder;

public class OptionContentSwitchItemViewBinder extends ItemViewBinder<OptionContentSwitchItem, OptionContentSwitchItemViewBinder.ViewHolder> {

    MyOptionContentSwitchItemOnCheckedChangeListener myOptionContentSwitchItemOnCheckedChangeListener = null;

    public OptionContentSwitchItemViewBinder(MyOptionContentSwitchItemOnCheckedChangeListener myOptionContentSwitchItemOnCheckedChangeListener){
        this.myOptionContentSwitchItemOnCheckedChangeListener = myOptionContentSwitchItemOnCheckedChangeListener;
    }

    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_option_content_switch_item, parent, false);
        return new ViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, OptionContentSwitchItem item) {

        String alias = item.getAlias();
        String aliasName = TextUtils.isEmpty(alias)?item.getKey():alias;
        holder.mTvKey.setText(aliasName);
        // Only click listeners are attached, not a checked-change listener, so setting the state
        // during a bind reports nothing.
        holder.mSw.setChecked(item.isSelected());
        if(item.isShowRightArrow()){
            // This cast requires the Switch to sit in a RelativeLayout; the params are changed in
            // place, with a 20-dimen left margin when the arrow shows.
            RelativeLayout.LayoutParams lp= (RelativeLayout.LayoutParams) holder.mSw.getLayoutParams();
            lp.setMargins(holder.mSw.getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_20),0,0,0);
            holder.mTvRightArrow.setVisibility(View.VISIBLE);
        }else{
            RelativeLayout.LayoutParams lp= (RelativeLayout.LayoutParams) holder.mSw.getLayoutParams();
            lp.setMargins(0,0,0,0);
            holder.mTvRightArrow.setVisibility(View.GONE);

        }
        // The empty itemView listener makes hasOnClickListeners true after the first bind, so
        // rebinding the same holder attaches nothing twice.
        if(!holder.itemView.hasOnClickListeners()) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            holder.mSw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A Switch has already toggled by the time its click listener runs, so this is
                    // the new state.
                    boolean isChecked = holder.mSw.isChecked();
                    if(myOptionContentSwitchItemOnCheckedChangeListener !=null){
                        myOptionContentSwitchItemOnCheckedChangeListener.onCheckedChanged(getPosition(holder), isChecked);
                    }
                }
            });
        }

        // recycled holders must regain clickability for enabled items
        holder.mSw.setClickable(item.isEnable());
    }


    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_key)
        MyTextView mTvKey;
        @BindView(R.id.tv_right_arrow)
        MyTextView mTvRightArrow;
        @BindView(R.id.sw)
        Switch mSw;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public interface MyOptionContentSwitchItemOnCheckedChangeListener{
        /**
         * position is the holder's position at the time of the tap.
         */
        void onCheckedChanged(int position, boolean isChecked);
    }
}
