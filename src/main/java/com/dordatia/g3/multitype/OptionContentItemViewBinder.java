/*
 * A MultiType binder that draws OptionContentItem rows from item_option_content_item and reports
 * row clicks. onCreateViewHolder inflates the row and keeps its context for later resource
 * lookups. onBindViewHolder sets every visual property on each bind, including the background, key
 * indentation, label, key color, value and trailing icon. It does this because holders are
 * recycled and would otherwise keep the look of an earlier item. A click sends the holder's
 * position and the bound item to the listener.
 */
package com.dordatia.g3.multitype;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

import me.drakeet.multitype.ItemViewBinder;

public class OptionContentItemViewBinder extends ItemViewBinder<OptionContentItem, OptionContentItemViewBinder.ViewHolder> {

    /**
     * Set in onCreateViewHolder and used by onBindViewHolder, so a holder must be created by this
     * binder before any bind.
     */
    Context mContext;

    MyOptionContentItemOnClickListener myOnClickListener = null;

    public OptionContentItemViewBinder(MyOptionContentItemOnClickListener myOnClickListener){
        this.myOnClickListener = myOnClickListener;
    }

    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_option_content_item, parent, false);
        mContext = root.getContext();
        return new ViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, OptionContentItem item) {

        // The else branch matters because a recycled holder could still carry an earlier item's
        // custom background.
        if (item.getBackgroundDrawable() != null) {
            holder.rootView.setBackground(item.getBackgroundDrawable());
        }else{
            holder.rootView.setBackground(mContext.getResources().getDrawable(R.drawable.item_ripple_gray));
        }

        // Both branches set the margin so that a recycled child row does not leave its indentation
        // on a top-level row; this cast requires tv_key to sit inside a LinearLayout.
        if(item.isChildItem){
            LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) holder.mTvKey.getLayoutParams();
            layoutParams.setMargins(mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_30),0,0,0);
            holder.mTvKey.setLayoutParams(layoutParams);
        }else{
            LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) holder.mTvKey.getLayoutParams();
            layoutParams.setMargins(0,0,0,0);
            holder.mTvKey.setLayoutParams(layoutParams);
        }

        String alias = item.getAlias();
        String aliasName = TextUtils.isEmpty(alias)?item.getKey():alias;
        holder.mTvKey.setText(aliasName);

        int keyColor = item.getKeyColor();
        // The else branch restores the colors captured in the ViewHolder, undoing a custom color
        // left by a recycled item.
        if(keyColor != -1){
          holder.mTvKey.setTextColor(keyColor);
        }else{
          holder.mTvKey.setTextColor(holder.mDefaultKeyColors);
        }

        // Visibility is set again here so every bind leaves the value shown.
        holder.mTvValue.setVisibility(View.VISIBLE);
        holder.mTvValue.setText(item.getValue());
        // One text view serves as either the arrow or the delete icon, with its own text and
        // color, and is hidden when neither flag is set.
        if(item.isShowRightArrow()){
            holder.mTvRightArrow.setVisibility(View.VISIBLE);
            holder.mTvRightArrow.setText(mContext.getString(R.string.fa_angle_right));
            holder.mTvRightArrow.setTextColor(mContext.getResources().getColor(com.kcode.bottomlib.R.color.black));
        }else if(item.isShowDeleteIcon()){
            holder.mTvRightArrow.setVisibility(View.VISIBLE);
            holder.mTvRightArrow.setText(mContext.getString(R.string.delete_icon));
            holder.mTvRightArrow.setTextColor(mContext.getResources().getColor(com.j1adong.library.R.color.red));
        }else{
            holder.mTvRightArrow.setVisibility(View.GONE);
        }

        // A new listener replaces the old one on each bind, and the position is looked up only
        // when the click happens.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myOnClickListener !=null){
                    myOnClickListener.onClick(getPosition(holder), item);
                }

            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_key)
        MyTextView mTvKey;
        @BindView(R.id.tv_value)
        MyTextView mTvValue;
        @BindView(R.id.tv_right_arrow)
        MyTextView mTvRightArrow;

        View rootView;
        ColorStateList mDefaultKeyColors;
        ViewHolder(View itemView) {
            super(itemView);

            this.rootView = itemView;
            ButterKnife.bind(this, itemView);
            // Captured before any bind changes the color, so it holds the layout's original key
            // colors for restoring later.
            this.mDefaultKeyColors = mTvKey.getTextColors();
        }
    }

    public interface MyOptionContentItemOnClickListener{
        /**
         * The item arrives as Object, so callers cast it back to OptionContentItem.
         */
        void onClick(int position, Object item);
    }

}
