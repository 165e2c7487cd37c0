/*
 * Shows cloud firmware entries of one type, each with its own download state, and routes taps to a
 * FirmwareListener. Two copies of the incoming list are kept, both sorted by CommApi.sortByTime:
 * the full list, whose ids seed the status map, and the shown list, which filterListForShow may
 * replace and which backs getCount, getItem and getView. On load, firmware whose id matches a file
 * name in the type's folder under the app's files directory starts as downloaded, and the rest
 * start as not downloaded. The callbacks refreshProgress, downSuccess and downloadFailed update an
 * item's status and redraw, and getView turns that status into a progress ring or an icon glyph.
 */
package com.dordatia.operator.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.dordatia.operator.R;
import com.dordatia.operator.bean.FirmwareInfo.FirmBean;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.ui.widget.LinkitDialog.OkOnClickListener;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.util.CommApi;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FirmwareOnCloudListAdapter extends BaseAdapter {

    private Context mContext;

    private final String TAG = "FirmwareUpgradeListAdapter";

    private FirmwareListener mListener;
    /**
     * Full list: the source of the ids in mItemStatusMaps, and the list returned by
     * getAdapterFirmware.
     */
    private List<FirmBean> mFirmwareList = new ArrayList<>();
    /**
     * The entries actually displayed; after filtering this can differ from mFirmwareList.
     */
    private List<FirmBean> mFirmwareListForShow = new ArrayList<FirmBean>();
    private final String FG4E = "FG4E";
    private final String DSP = "DSP";
    private final String LCD = "LCD";
    private final String LINKIT = "LINKIT";


    // Firmware id -> download status
    private HashMap<String, ItemStatus> mItemStatusMaps = new HashMap<>();
    // Firmware type: DSP, FG4E, LCD or LINKIT
    private String mTypeInfo;

    /**
     * mTypeInfo is set before initDatas because initFilesByType reads it to pick the folder.
     */
    public FirmwareOnCloudListAdapter(Context context, List<FirmBean> firmwareList, String typeInfo) {
        mContext = context;
        mTypeInfo = typeInfo;

        initDatas(firmwareList);
    }

    public void setFirmwareListener(FirmwareListener listener) {
        mListener = listener;
    }

    public List<FirmBean> getAdapterFirmware() {
        return mFirmwareList;
    }

    private void initDatas(List<FirmBean> firmwareList) {
        mFirmwareList.clear();

        // A null list is treated as empty, giving an empty display and no new status entries.
        if (firmwareList == null)
            firmwareList = new ArrayList<>();
        mFirmwareList.addAll(firmwareList);

        mFirmwareListForShow.clear();
        mFirmwareListForShow.addAll(firmwareList);
        // Each list is sorted on its own, as the two are independent copies.
        CommApi.sortByTime(mFirmwareList);
        CommApi.sortByTime(mFirmwareListForShow);

        // Must run after mFirmwareList is filled, since it builds a status entry for each of its
        // ids.
        initFilesByType();
    }

    // Marks firmware already present in the local directory for its type as downloaded
    private void initFilesByType() {
        File fatherDir = null;
        String abPath = mContext.getFilesDir().getAbsolutePath();

        // FG4E firmware is looked up in a folder named "B4E", and the other known types use a
        // folder named after the type. An unknown type leaves fatherDir null, so nothing is marked
        // as downloaded.
        if (FG4E.equals(mTypeInfo)) {
            fatherDir = new File(abPath, "B4E");
        } else if (DSP.equals(mTypeInfo)) {
            fatherDir = new File(abPath, "DSP");
        } else if (LCD.equals(mTypeInfo)) {
            fatherDir = new File(abPath, "LCD");
        } else if (LINKIT.equals(mTypeInfo)) {
            fatherDir = new File(abPath, "LINKIT");
        }

        // On an empty list the map is left untouched. The map is never cleared, so entries for ids
        // from an earlier list remain, while each id in the current list gets a fresh entry.
        if (null == mFirmwareList || mFirmwareList.size() <= 0) {
            return;
        }

        List<String> cachedFileNames = null;
        if (fatherDir != null && fatherDir.exists()) {
            String[] list = fatherDir.list();
            cachedFileNames = Arrays.asList(list);
        }

        for (int index = 0; index < mFirmwareList.size(); index++) {
            FirmBean firmBean = mFirmwareList.get(index);
            String id = firmBean.getId();
            ItemStatus itemStatus = new ItemStatus();

            // A file counts only if its name equals the firmware id exactly, and 4 is
            // ItemStatus.DOWN_SUCCESS. Example: with ids "a" and "b" and a folder holding only
            // "a", "a" gets status 4 and "b" keeps the default NOT_DOWN.
            if (cachedFileNames != null)
                for (int i = 0; i < cachedFileNames.size(); i++) {
                    String fileName = firmBean.getId();
                    if (cachedFileNames.get(i).equals(fileName)) {
                        itemStatus.setStatus(4);
                    }
                }

            mItemStatusMaps.put(id, itemStatus);
        }

    }

    /**
     * Replaces both lists and rebuilds statuses for the new type before redrawing, so each id in
     * the new list starts from a fresh entry, even one that was mid-download.
     */
    public void notifyDataSetChanged(List<FirmBean> firmwareList, String typeInfo) {
        mTypeInfo = typeInfo;
        initDatas(firmwareList);
        this.notifyDataSetChanged();
    }

    /**
     * Only the shown list changes and statuses stay as they are, so each item passed in needs an
     * id already in mItemStatusMaps, since getView reads its status from there.
     */
    public void filterListForShow(List<FirmBean> listForShow, String filterText) {
        mFirmwareListForShow.clear();
        mFirmwareListForShow.addAll(listForShow);
        CommApi.sortByTime(mFirmwareListForShow);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mFirmwareListForShow.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public FirmBean getItem(int position) {
        return mFirmwareListForShow.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A convertView is reused as is, and isFillInnerView records a fresh inflate so that
        // listeners are attached only then.
        final View viewToReturn;
        boolean isFillInnerView = false;
        FirmBean firmBean = getItem(position);

        if (null == convertView) {
            isFillInnerView = true;
            viewToReturn = LayoutInflater.from(mContext).inflate(R.layout.item_firmware_expand_child, parent, false);
        } else {
            viewToReturn = convertView;
        }

        final MyTextView hardware_tv = ViewHolder.get(viewToReturn, R.id.hardware_tv);
        hardware_tv.setText(firmBean.getFileName());
        String upLoadTime = CommonUtil.getYearMonthDayTime(firmBean.getUploadAt());
        MyTextView file_updated_time_tv = ViewHolder.get(viewToReturn, R.id.file_updated_time_tv);
        file_updated_time_tv.setText("Upload At: " + upLoadTime);
        MyTextView fireware_version = ViewHolder.get(viewToReturn, R.id.fireware_version);
        fireware_version.setText("Firmware Version: " + firmBean.getFirmwareVersion());
        MyTextView firmware_model = ViewHolder.get(viewToReturn, R.id.firmware_model);
        firmware_model.setText("Model: " + firmBean.getHardwareModel());

        final CircleProgressBar progressBar = ViewHolder.get(viewToReturn, R.id.upgrade_progress);
        final MyTextView downloadIconTv = ViewHolder.get(viewToReturn, R.id.download_icon_tv);
        final SwipeMenuLayout swipeMenuLayout = ViewHolder.get(viewToReturn, R.id.swipe_menu_layout);
        MyTextView deleteTv = ViewHolder.get(viewToReturn, R.id.delete_tv);
        MyTextView upgradeTv = ViewHolder.get(viewToReturn, R.id.upgrade_tv);


        // The swipe menu is only available for downloaded firmware
        swipeMenuLayout.setVisibility(View.GONE);
        ItemStatus itemStatus = mItemStatusMaps.get(firmBean.getId());
        // DOWNLOADING shows the ring and DOWN_SUCCESS shows an icon plus the swipe menu. NOT_DOWN
        // shows one glyph, and DOWN_ERR or any other value shows another.
        int status = itemStatus.getStatus();
        if (ItemStatus.DOWNLOADING == status) {
            progressBar.setVisibility(View.VISIBLE);
            downloadIconTv.setVisibility(View.GONE);
            // Progress is stored as a fraction, so 0.42 draws as 42.
            progressBar.setProgress((int) (itemStatus.getProgressPercent() * 100));
        } else if (ItemStatus.DOWN_SUCCESS == status) {
            swipeMenuLayout.setVisibility(View.VISIBLE);
            // A hidden ring means the row already shows the icon, so the icon is updated at once.
            if (View.GONE == progressBar.getVisibility()) {
                downloadIconTv.setText("\uf019");
                downloadIconTv.setTextColor(mContext.getResources().getColor(R.color.green));
            } else {
                // Show the full progress briefly before switching back to the icon
                progressBar.setProgress(100);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been rebound to another firmware during the delay. The
                        // tag, which is set below before the Runnable runs, is compared by
                        // reference to tell whether the view still shows this one.
                        if (downloadIconTv.getTag() != firmBean) return;
                        progressBar.setVisibility(View.GONE);
                        downloadIconTv.setVisibility(View.VISIBLE);
                        downloadIconTv.setText("\uf019");
                        downloadIconTv.setTextColor(mContext.getResources().getColor(R.color.green));
                    }
                }, 500);
            }
        } else if (ItemStatus.NOT_DOWN == status) {
            progressBar.setVisibility(View.GONE);
            downloadIconTv.setVisibility(View.VISIBLE);
            downloadIconTv.setText("\uf0c2");
            downloadIconTv.setTextColor(mContext.getResources().getColor(R.color.green));
        } else {
            progressBar.setVisibility(View.GONE);
            downloadIconTv.setVisibility(View.VISIBLE);
            downloadIconTv.setText("\uf01e");
            downloadIconTv.setTextColor(mContext.getResources().getColor(R.color.green));
        }

        // Tags carry the current item to the click listeners and to the delayed check above, and
        // they are reset on every bind.
        downloadIconTv.setTag(firmBean);
        deleteTv.setTag(firmBean);
        upgradeTv.setTag(firmBean);


        // Listeners read the item from the tag, so they are only set once per inflated view
        if (isFillInnerView) {
            deleteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Relies on the delete and upgrade buttons being direct children of the
                    // SwipeMenuLayout in the layout.
                    SwipeMenuLayout smLayout = (SwipeMenuLayout) v.getParent();
                    smLayout.smoothClose();

                    FirmBean firmBean = (FirmBean) v.getTag();
                    showDeleteDialog(firmBean);
                }
            });

            upgradeTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SwipeMenuLayout smLayout = (SwipeMenuLayout) v.getParent();
                    smLayout.smoothClose();

                    FirmBean firmBean = (FirmBean) v.getTag();
                    if (mListener != null)
                        mListener.upgradeFirmware(firmBean);
                }
            });

            downloadIconTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirmBean firmBean = (FirmBean) v.getTag();
                    String firmwareName = firmBean.getId();
                    ItemStatus itemStatus = mItemStatusMaps.get(firmwareName);

                    int status = itemStatus.getStatus();
                    // A tap while DOWNLOADING, like one after DOWN_ERR, falls to the last branch
                    // and requests a repeat download.
                    if (ItemStatus.NOT_DOWN == status) {
                        if (mListener != null)
                            mListener.startDownload(firmBean);
                    } else if (ItemStatus.DOWN_SUCCESS == status) {
                        if (mListener != null)
                            mListener.binExist();
                    } else {
                        if (mListener != null)
                            mListener.repeatDownload(firmBean);
                    }
                }
            });
        }

        return viewToReturn;
    }


    /**
     * This and the two callbacks below look up the item by id, so the id must be in
     * mItemStatusMaps; a null item is ignored.
     */
    public void downloadFailed(FirmBean firmBean) {
        if (firmBean == null) return;

        ItemStatus itemStatus = mItemStatusMaps.get(firmBean.getId());
        itemStatus.setStatus(ItemStatus.DOWN_ERR);
        FirmwareOnCloudListAdapter.this.notifyDataSetChanged();
    }

    public void refreshProgress(FirmBean firmBean, float progress) {
        if (firmBean == null) return;

        ItemStatus itemStatus = mItemStatusMaps.get(firmBean.getId());
        // Status is set before progress because a status change resets progress to 0; in the other
        // order the first value of each download would be erased.
        itemStatus.setStatus(ItemStatus.DOWNLOADING);
        itemStatus.setProgressPercent(progress);

        FirmwareOnCloudListAdapter.this.notifyDataSetChanged();
    }

    public void downSuccess(FirmBean firmBean) {
        if (firmBean == null) return;
        ItemStatus itemStatus = mItemStatusMaps.get(firmBean.getId());
        itemStatus.setStatus(ItemStatus.DOWN_SUCCESS);

        FirmwareOnCloudListAdapter.this.notifyDataSetChanged();
    }


    /**
     * The firmware is stored as the dialog's tag and read back on OK, which calls deleteFirmware;
     * cancelling does nothing.
     */
    private void showDeleteDialog(final FirmBean firmBean) {
        LinkitDialog dialog = new LinkitDialog(mContext);
        dialog.setTag(firmBean);
        dialog.setCancelAble(true);
        dialog.setOnCancelListener();
        dialog.setTitleIcon(mContext.getString(R.string.fa_warning));
        dialog.setContent(mContext.getString(R.string.delete_firmware_tip));

        dialog.setOnOkClickListener(new OkOnClickListener() {
            @Override
            public void onClick() {
                FirmBean firmBean = (FirmBean) dialog.getTag();
                if (mListener != null) {
                    mListener.deleteFirmware(firmBean);
                }
            }

            @Override
            public void onCancel() {

            }
        });

        dialog.showMyDialog();
    }

    public interface FirmwareListener {
        void upgradeFirmware(FirmBean firmBean);

        void startDownload(FirmBean firmBean);

        void repeatDownload(FirmBean firmBean);

        void deleteFirmware(FirmBean firmBean);

        void binExist();
    }


    /**
     * Download state of one firmware: status holds one of the four codes below, and
     * progressPercent holds the fraction passed to refreshProgress.
     */
    public static class ItemStatus {
        public static final int NOT_DOWN = 1;
        public static final int DOWNLOADING = 2;
        public static final int DOWN_ERR = 3;
        public static final int DOWN_SUCCESS = 4;

        int status = NOT_DOWN;
        float progressPercent = 0;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            // Progress resets only on a real change, so repeated DOWNLOADING updates keep their
            // value, and moving to DOWN_SUCCESS sets it back to 0.
            if (status != this.status) {
                setProgressPercent(0);
            }
            this.status = status;
        }

        public float getProgressPercent() {
            return progressPercent;
        }

        public void setProgressPercent(float progressPercent) {
            this.progressPercent = progressPercent;
        }

    }
}
