package com.dordatia.operator.mvp;

/**
 * The LCD-less inverter home page: today's and total yield, current, SN and model.
 */
public interface LcdLessMainContract {
    interface View {
        void setPresenter(Presenter presenter);

        void showLoading(boolean isShow);

        void setToday(String todayKwh);

        void setTotalKwh(String totalKwh);

        void setCurrent(String current);

        void setSN(String sn);

        void setModel(String model);
    }

    interface Presenter {
        void start();
    }
}
