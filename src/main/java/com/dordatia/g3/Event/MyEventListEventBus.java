package com.dordatia.g3.Event;

/**
 * Date range picked on the home screen for the event list ("yyyy-MM-dd").
 */
public class MyEventListEventBus {
    private final String startDate;
    private final String endDate;

    public MyEventListEventBus(String startDate, String endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
