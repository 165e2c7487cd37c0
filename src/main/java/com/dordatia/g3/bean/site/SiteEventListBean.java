/*
 * Holds the event list of one site as DateInfo records. Each record pairs an error type, a gateway
 * id and a modbus id with a formatted action date and two language variants of its description and
 * content.
 */
package com.dordatia.g3.bean.site;

import java.util.ArrayList;
import java.util.List;

/** Events of one site. */
public class SiteEventListBean {

    /**
     * Starts empty, so a site without events still gives a list to iterate; setDateInfo keeps the
     * passed list itself.
     */
    private List<DateInfo> dateInfo = new ArrayList<>();

    public List<DateInfo> getDateInfo() {
        return dateInfo;
    }

    public void setDateInfo(List<DateInfo> dateInfo) {
        this.dateInfo = dateInfo;
    }

    public static class DateInfo {

        private String errorType;
        private String description;
        /**
         * Each text comes as a default field and a Zh field; nothing here picks between them by
         * language, which is left to the reader.
         */
        private String descriptionZh;
        private String gatewayId;
        /**
         * modbusId is an int here, while InverterDevice in SiteGatewayBean keeps it as a String,
         * so matching an event to an inverter needs a conversion.
         */
        private int modbusId;
        private String actionDateFormat;
        private String content;
        private String contentZh;

        public String getErrorType() {
            return errorType;
        }

        public void setErrorType(String errorType) {
            this.errorType = errorType;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDescriptionZh() {
            return descriptionZh;
        }

        public void setDescriptionZh(String descriptionZh) {
            this.descriptionZh = descriptionZh;
        }

        public String getGatewayId() {
            return gatewayId;
        }

        public void setGatewayId(String gatewayId) {
            this.gatewayId = gatewayId;
        }

        public int getModbusId() {
            return modbusId;
        }

        public void setModbusId(int modbusId) {
            this.modbusId = modbusId;
        }

        public String getActionDateFormat() {
            return actionDateFormat;
        }

        public void setActionDateFormat(String actionDateFormat) {
            this.actionDateFormat = actionDateFormat;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getContentZh() {
            return contentZh;
        }

        public void setContentZh(String contentZh) {
            this.contentZh = contentZh;
        }
    }
}
