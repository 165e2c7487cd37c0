/*
 * Drives the inverter settings screen: it loads the device's Modbus control groups, reads register
 * values for a group, and writes one register value. Each call goes through the HTTP client on the
 * io scheduler and delivers its result on the main thread. When a group list arrives, the first
 * group is selected and the view is asked to refresh its values. After a successful write, the
 * view is asked to refresh the same group, so both calls lead on to a read. Subscriptions are not
 * kept, and unlike the other presenters the constructor does not call view.setPresenter.
 */
package com.dordatia.operator.mvp;

import android.app.Activity;
import android.text.TextUtils;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.ModelBean;
import com.dordatia.operator.httpservice.OperatorHttpClient;
import com.dordatia.operator.httpservice.postParam.SendGroupRegPost;
import com.dordatia.operator.httpservice.postParam.SiteModelsPost;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 逆变器设置方法
 */
public class InvSettingsPresenter implements InvSettingsContract.Presenter {

    private Activity mActivity;
    private InvSettingsContract.View mRootView;

    public InvSettingsPresenter(InvSettingsContract.View view, Activity activity) {
        this.mActivity = activity;
        this.mRootView = view;
    }

    @Override
    public void start() {

    }

    /**
     * 获取当前逆变器所有modbus控制分组
     * @param deviceId
     * @param modelIds
     */
    @Override
    public void getDeviceModbusGroupBySite(String deviceId, SiteModelsPost modelIds) {

        //显示“发送中”提示
        mRootView.showWaitInfo(true, false);
        // The wait indicator is hidden here only on failure or when no group is returned.
        OperatorHttpClient.getInstance(mActivity)
                .getDeviceModbusGroupBySite(deviceId, modelIds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new Consumer<List<ModelBean>>() {
                    @Override
                    public void accept(List<ModelBean> modelBeans) throws Exception {
                        // The spinner gets the list before the empty check, so an empty answer
                        // still reaches setSpinner.
                        mRootView.setSpinner(modelBeans);
                        if (modelBeans.isEmpty()) {
                            mRootView.showWaitInfo(false, false);
                            return;
                        }
                        // The first group becomes the selected one, and its values are read right
                        // away. An empty list selects nothing.
                        mRootView.setRefreshData(modelBeans.get(0));
                        mRootView.refreshvalues(modelBeans.get(0).getId());

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the indicator is hidden and the stack trace is printed, but
                        // no message is shown to the user.
                        mRootView.showWaitInfo(false, false);
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * 获取分组的值
     * @param siteId
     * @param groupId
     * @param startAddress
     * @param count
     * @param pullRefresh
     */
    @Override
    public void getGroupValues(String siteId, String groupId, String registerType, Integer functionType, String startAddress, String count, boolean pullRefresh) {

        //显示“发送中”提示
        mRootView.showWaitInfo(true, pullRefresh);
        // The same pullRefresh flag goes to showWaitInfo when showing and when hiding. Failures
        // hide the indicator without showing any message.
        OperatorHttpClient.getInstance(mActivity)
                .readGroupRegValues(siteId, groupId, registerType, functionType, startAddress, count)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new Consumer<HashMap<String, String>>() {
                    @Override
                    public void accept(HashMap<String, String> hashMap) throws Exception {
                        mRootView.showWaitInfo(false, pullRefresh);
                        mRootView.setValues(hashMap);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mRootView.showWaitInfo(false, pullRefresh);
                        throwable.printStackTrace();
                    }
                });
    }

    @Override
    public void sendGroupRegValues(String siteId, String groupId, String deviceSn, String registType, String registAddress, String registValue) {

        // If any argument is null or empty, the call returns with no request, no wait indicator
        // and no message.
        if (TextUtils.isEmpty(siteId) || TextUtils.isEmpty(groupId) || TextUtils.isEmpty(deviceSn)
                || TextUtils.isEmpty(registType) || TextUtils.isEmpty(registAddress) || TextUtils.isEmpty(registValue)) {
            return;
        }

        //构建请求描述
        List<SendGroupRegPost.DevicesEntity> devicesEntityList = new ArrayList<>();
        HashMap<String, String> commandValues = new HashMap<>();

        // The command map holds one address-to-value pair and the device list holds one device, so
        // each call writes one register on one device.
        commandValues.put(registAddress, registValue);
        // registType must be a decimal integer string. Otherwise parseInt throws
        // NumberFormatException here, before the wait indicator is shown.
        devicesEntityList.add(new SendGroupRegPost.DevicesEntity(deviceSn, Integer.parseInt(registType)));

        SendGroupRegPost groupRegPost = new SendGroupRegPost(groupId, commandValues, devicesEntityList);

        //显示“发送中”提示
        mRootView.showWaitInfo(true, false);
        OperatorHttpClient.getInstance(mActivity)
                .sendGroupRegValues(siteId, groupRegPost)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new Consumer<Boolean>() {
                    // The success path never calls showWaitInfo(false, ...); in this method only
                    // the error path hides the indicator.
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                        //反馈用户 成功
                        mRootView.showMsg(mActivity.getString(R.string.string_success));

                        //重新读取用户刚刚设置的寄存器值
                        mRootView.refreshvalues(groupId);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();

                        //隐藏“发送中”提示
                        mRootView.showWaitInfo(false, false);

                        String tip = throwable.getMessage();

                        if (TextUtils.isEmpty(tip)) {
                            mRootView.showMsg(mActivity.getString(R.string.network_error));
                        } else {
                            mRootView.showMsg(tip);
                        }

                    }
                });
    }
}
