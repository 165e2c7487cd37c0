/*
 * Holds one page of an inverter's events: paging counts and the EventBean rows. Like the other
 * site beans, it exposes only getters.
 */
package com.dordatia.operator.bean.site;

import java.util.List;

/** One page of an inverter's events. */
public class InvEvent {
    /**
     * The paging fields are boxed Integers, so each is null when absent; unboxing one without a
     * check throws.
     */
    private Integer total;
    private Integer page;
    private Integer pageSize;
    private List<EventBean> list;

    public Integer getTotal() {
        return total;
    }

    public Integer getPage() {
        return page;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    /**
     * May be null rather than empty when no list was set, so check before iterating.
     */
    public List<EventBean> getList() {
        return list;
    }

    /** One event: when, on which device, its type and text. */
    public static class EventBean {
        private String id;
        /**
         * A Boolean that can be null, so use it in a condition only after a null check.
         */
        private Boolean checked;
        private String actionDateFormat;
        private String siteName;
        private String model;
        private String deviceSn;
        private String errorType;
        private String actionType;
        /**
         * Two texts are kept side by side; this class never picks between content and contentZh,
         * so the caller must choose, as CommonUtil.languageIsChinese allows.
         */
        private String content;
        private String contentZh;

        public String getId() {
            return id;
        }

        public Boolean getChecked() {
            return checked;
        }

        public String getActionDateFormat() {
            return actionDateFormat;
        }

        public String getSiteName() {
            return siteName;
        }

        public String getModel() {
            return model;
        }

        public String getDeviceSn() {
            return deviceSn;
        }

        public String getErrorType() {
            return errorType;
        }

        public String getActionType() {
            return actionType;
        }

        public String getContent() {
            return content;
        }

        public String getContentZh() {
            return contentZh;
        }
    }
}
