/*
 * Tracks one fault-recording file while it is read in 128-byte packages, and builds the Modbus
 * request for the current package. The constructor splits the byte length from the index bean into
 * a package count and the size of the last package. Callers read with getFaultRecordingByBag,
 * append the parsed text with addBagStr, then advance with addBagPosition or setCurrentBag. The
 * register start address is a base chosen by type plus a slot counted back from the index bean's
 * newest position, wrapping around its total.
 */
package com.dordatia.operator.bean;

import androidx.annotation.IntDef;

import com.dordatia.operator.util.modbusanalysis.ModbusProtocol;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * description ： 故障录波类
 * */
public class FaultRecordingItemBean {

    private static final String TAG = "FaultRecordingItemBean";
    /* 手动 自动 触发 */
    public static final int Hand = 0;
    /**
     * These values feed the Type IntDef below and select the base address in getStartAddr.
     */
    public static final int Auto = 1;
    public static final int Trigger = 2;
    // 录波文件分包长度
    private static final int mPerLen = 128;

    // 故障录波实体
    private FaultRecordingIndexBean faultRecordingIndexBean;
    // 当前已查看分包
    private int mCurrentBagPosition = 0;
    // 记录录波字符串
    private String mContent = "";
    // 录波列表顺序
    private int offset;
    /* 录波 0-手动   1-自动   2-触发 */
    @Type
    int type;
    // 录波文件总包数
    private int mSumbag;
    // 录波文件最后一包实际长度
    private int mLastByteLength;

    /**
     * 构造函数
     *
     * @param type                 录波类型
     * @param faultRecordingIndexBean 录波列表
     * @param offset               录波列表顺序
     */
    public FaultRecordingItemBean(
            @Type int type,
            FaultRecordingIndexBean faultRecordingIndexBean,
            int offset) {
        this.type = type;
        this.faultRecordingIndexBean = faultRecordingIndexBean;
        this.offset = offset;
        int byteLength = faultRecordingIndexBean.getByteLength();
        // Example: byteLength 300 is not a multiple of 128, so mSumbag = 2 + 1 = 3 and
        // mLastByteLength = 300 - 256 = 44. A length of 256 gives 2 full packages. A length of 0
        // gives 0 packages with a last length of 128.
        if (byteLength % mPerLen == 0) {
            mSumbag = byteLength / mPerLen;
            mLastByteLength = mPerLen;
        } else {
            mSumbag = byteLength / mPerLen + 1;
            mLastByteLength = byteLength - mPerLen * (mSumbag - 1);
        }
    }

    /**
     * Source-retained IntDef, so only lint enforces the three values; at runtime any int is
     * accepted.
     */
    @IntDef({Hand, Auto, Trigger})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    /**
     * 获取解析后字符串
     */
    public String getContent() {
        return mContent;
    }

    /**
     * 添加解析后的录波字符串
     */
    public void addBagStr(String str) {
        // Text accumulates in call order, so packages must be appended in sequence for getContent
        // to return the file in order.
        this.mContent += str;
    }

    /**
     * 添加已查看分包的个数
     */
    public void addBagPosition() {
        // The position is zero-based; getFaultRecordingByBag treats the package at mSumbag - 1 as
        // the last one.
        this.mCurrentBagPosition++;
    }

    /**
     * 获取 已查看的分包的数量
     */
    public int getCurrentBagPosition() {
        return mCurrentBagPosition;
    }

    /**
     * 获取 开始位置
     *
     * @return 起始位置
     */
    public int getCurrentAddrPosition() {
        // Counts offset slots back from the newest position and wraps once by adding the total.
        // Example: newPosition 2, offset 5, sum 10 gives -3 + 10 = 7.
        int position =
                faultRecordingIndexBean.getNewPosition() - offset < 0
                        ? faultRecordingIndexBean.getNewPosition() - offset
                        + faultRecordingIndexBean.getSum()
                        : faultRecordingIndexBean.getNewPosition() - offset;
        return position;
    }

    /**
     * 获取 总的分包的数量
     *
     * @return 分包的数量
     */
    public int getSumBag() {
        return mSumbag;
    }

    /**
     * 设置 已查看的分包的数量
     *
     * @param currentBag 已查看的分包的数量
     */
    public void setCurrentBag(int currentBag) {
        this.mCurrentBagPosition = currentBag;
    }

    /**
     * 获取 录波开始位置
     *
     * @return 录波开始位置
     */
    public int getStartAddr() {
        int startAddr;

        // Trigger is the else branch, so any type other than Hand or Auto uses the third base.
        if (type == Hand) {
            startAddr =
                    35536
                            + getCurrentAddrPosition();
        } else if (type == Auto) {
            startAddr =
                    35680
                            + getCurrentAddrPosition();
        } else {
            startAddr =
                    35952
                            + getCurrentAddrPosition();
        }

        return startAddr;
    }

    /**
     * 获取 指定的故障录波当前分包字节数组
     *
     * @return byte[]
     */
    public byte[] getFaultRecordingByBag() {
        int mStartAddr = getStartAddr();
        int num;
        // 如果当前的分包是最后一包
        if (mCurrentBagPosition == mSumbag - 1) {
            // Halves the byte count to get 16-bit Modbus registers: 44 bytes give 22, and full
            // packages give 64. An odd last length is truncated by the integer division.
            num = mLastByteLength / 2;
        } else {
            num = (mPerLen / 2);
        }
        final int currentAddrPosition = getCurrentAddrPosition();
        // 如果当前的分包是最后一包
        int lastRead =
                mCurrentBagPosition == mSumbag - 1 ? mLastByteLength : 128;
        return ModbusProtocol.getFaultRecordingByBag(
                mStartAddr, num, currentAddrPosition, mCurrentBagPosition, lastRead);
    }
}
