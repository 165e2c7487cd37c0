/*
 * ListView adapter that shows site events, one item_event row per DateInfo, from a private copy of
 * the caller's list. getView reuses recycled rows through the ViewHolder kept in the view tag and
 * picks Chinese or default text per field by the current app language. notifyDataSetChanged with a
 * list replaces the copy and redraws.
 */
package com.dordatia.g3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dordatia.g3.bean.site.SiteEventListBean;
import com.dordatia.operator.R;
import com.dordatia.operator.common.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class EventListAdapter extends BaseAdapter {

    private Context mContext;
    private List<SiteEventListBean.DateInfo> mData = new ArrayList<>();

    /**
     * The list is copied, so later edits to the caller's list appear only after
     * notifyDataSetChanged with a list.
     */
    public EventListAdapter(Context context, List<SiteEventListBean.DateInfo> dateInfos) {
        mContext = context;
        mData.clear();
        mData.addAll(dateInfos);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row gets its holder bound once and stored as the tag; recycled rows reuse it.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_event, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SiteEventListBean.DateInfo dateInfo = mData.get(position);

        viewHolder.errorTypeTv.setText(dateInfo.getErrorType());

        // With no Chinese description, the default one shows in every language; otherwise Chinese
        // is used only when the app language is Chinese.
        if (dateInfo.getDescriptionZh() == null || dateInfo.getDescriptionZh().isEmpty()) {
            viewHolder.descriptionTv.setText(dateInfo.getDescription());
        } else {
            viewHolder.descriptionTv.setText(CommonUtil.languageIsChinese() ? dateInfo.getDescriptionZh() :
                    dateInfo.getDescription());
        }

        viewHolder.gatewayIdTv.setText(dateInfo.getGatewayId());
        // Converted to text because setText with an int looks up a string resource by that id.
        viewHolder.modbusIdTv.setText(String.valueOf(dateInfo.getModbusId()));
        viewHolder.timeTv.setText(dateInfo.getActionDateFormat());

        // Content uses the Chinese text only when the language is Chinese and that text is
        // non-empty; otherwise it uses the default content.
        viewHolder.contentValueTv.setText(CommonUtil.languageIsChinese() && dateInfo.getContentZh() != null
                && !dateInfo.getContentZh().isEmpty() ? dateInfo.getContentZh() : dateInfo.getContent());

        return convertView;
    }

    public class ViewHolder {
        @BindView(R.id.errorTypeTv)
        TextView errorTypeTv;
        @BindView(R.id.descriptionTv)
        TextView descriptionTv;
        @BindView(R.id.gatewayIdTv)
        TextView gatewayIdTv;
        @BindView(R.id.modbusIdTv)
        TextView modbusIdTv;
        @BindView(com.zeninfor.operator.googleMapChint.R.id.timeTv)
        TextView timeTv;
        @BindView(R.id.contentValueTv)
        TextView contentValueTv;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    public void notifyDataSetChanged(List<SiteEventListBean.DateInfo> dateInfos) {
        mData.clear();
        mData.addAll(dateInfos);
        notifyDataSetChanged();
    }
}
