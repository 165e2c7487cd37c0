/*
 * Draws SelectedableTextView rows: a title, a marker shown only when selected, and an optional
 * arrow. A selected row has a green title and a visible marker. An unselected row has a black
 * title and an invisible marker. Clicks report only the position, so changing the selection and
 * refreshing the list are left to the caller.
 */
package com.dordatia.g3.multitype;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

import me.drakeet.multitype.ItemViewBinder;

public class SelectedableTextViewViewBinder extends ItemViewBinder<SelectedableTextView, SelectedableTextViewViewBinder.ViewHolder> {

    MyOnClickListener myOnClickListener = null;

    public SelectedableTextViewViewBinder (MyOnClickListener myOnClickListener) {
        this.myOnClickListener = myOnClickListener;
    }

    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_selectedable_text_view, parent, false);
        return new ViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, SelectedableTextView item) {
        holder.mTvTitle.setText(item.getTitle());
        if(item.isSelected()){
            holder.mTvTitle.setTextColor(holder.itemView.getResources().getColor(com.kcode.bottomlib.R.color.green));
            holder.mTvRight.setVisibility(View.VISIBLE);
        } else {
            holder.mTvTitle.setTextColor(holder.itemView.getResources().getColor(com.kcode.bottomlib.R.color.black));
            // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
            // shift when the selection changes.
            holder.mTvRight.setVisibility(View.INVISIBLE);
        }

        if(item.isShowArrow()){
            holder.mTvRightArrow.setVisibility(View.VISIBLE);
        } else {
            // GONE frees the arrow's space, unlike the marker above.
            holder.mTvRightArrow.setVisibility(View.GONE);
        }
        // The listener is replaced on each bind and looks up the position only when the click
        // happens; the item itself is not passed.
        holder.itemView.setOnClickListener(v->{
            if(myOnClickListener != null) {
                myOnClickListener.onClick(getPosition(holder));
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_title)
        TextView mTvTitle;
        @BindView(R.id.tv_right)
        MyTextView mTvRight;
        @BindView(R.id.tv_right_arrow)
        MyTextView mTvRightArrow;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

}
