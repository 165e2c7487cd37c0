/*
 * Binds SquareRegisterItem data to list rows for a multitype RecyclerView adapter. Each row is
 * inflated from item_square_register_item, and its title and content text are set from the item. A
 * tap on the root layout reports the row's adapter position to the listener given in the
 * constructor. That listener may be null, and then taps do nothing.
 */
package com.dordatia.operator.multitype;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

import me.drakeet.multitype.ItemViewBinder;

public class SquareRegisterItemViewBinder extends
        ItemViewBinder<SquareRegisterItem, SquareRegisterItemViewBinder.ViewHolder> {
    MyOnClickListener myOnClickListener = null;
    public SquareRegisterItemViewBinder(MyOnClickListener myOnClickListener){
        this.myOnClickListener = myOnClickListener;
    }
    @NonNull
    @Override
    protected ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // Passing false keeps the new row out of the parent, because the RecyclerView attaches it
        // itself. The parent still supplies the layout params.
        View view = inflater.inflate(R.layout.item_square_register_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull SquareRegisterItem item) {
        holder.mTvTitle.setText(item.getTitle());
        holder.mTvContent.setText(item.getContent());
        // Each bind replaces the row's click listener. The position is read when the tap happens,
        // so a recycled holder reports the position it has now.
        holder.mLlRoot.setOnClickListener(v -> {
            if (myOnClickListener!=null){
                myOnClickListener.onClick(getPosition(holder));
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_title)
        MyTextView mTvTitle;
        @BindView(R.id.tv_content)
        MyTextView mTvContent;
        @BindView(R.id.ll_root)
        RelativeLayout mLlRoot;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
