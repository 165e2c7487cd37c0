package com.dordatia.operator.bean;

/**
 * Messages exchanged with a LinKIT gateway over its Wi-Fi TCP link.
 */
public class LinkitMessage {

    /**
     * One framed command waiting in the host's send queue. The host sends it after
     * delayMillSeconds, waits timeOut ms for the reply and re-sends it retryTimes times.
     */
    public static class LinkitCommand {
        byte[] body;
        long delayMillSeconds = 50;
        long timeOut = 5 * 1000;
        int retryTimes = 0;
        String errStr = "Time Out";

        public LinkitCommand() {
        }

        public LinkitCommand(byte[] body) {
            this.body = body;
        }

        public byte[] getBody() {
            return body;
        }

        public void setBody(byte[] body) {
            this.body = body;
        }

        public long getDelayMillSeconds() {
            return delayMillSeconds;
        }

        public void setDelayMillSeconds(long delayMillSeconds) {
            this.delayMillSeconds = delayMillSeconds;
        }

        public long getTimeOut() {
            return timeOut;
        }

        public void setTimeOut(long timeOut) {
            this.timeOut = timeOut;
        }

        public int getRetryTimes() {
            return retryTimes;
        }

        public void setRetryTimes(int retryTimes) {
            this.retryTimes = retryTimes;
        }

        public String getErrStr() {
            return errStr;
        }

        public void setErrStr(String errStr) {
            this.errStr = errStr;
        }
    }
}
