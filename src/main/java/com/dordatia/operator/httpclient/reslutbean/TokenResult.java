/*
 * Holds the user record that comes back with a token: an outer wrapper carrying one User, whose
 * fields give identity, role, bearer token, token update time and company name, plus a nested set
 * of permission flags. Every class here is a plain mutable holder, so each getter returns whatever
 * the matching setter last stored, or null if it was never set. Nothing is checked or computed;
 * callers read the fields after a filler has populated them. The flags use Boolean, not boolean,
 * so an unset flag reads as null rather than false.
 */
package com.dordatia.operator.httpclient.reslutbean;

import java.util.Date;

/**
 * Top-level wrapper; its only content is the nested User, so callers go through getUser() before
 * reading any field.
 */
public class TokenResult {

    /**
     * Null until setUser is called; callers that chain getUser().getX() throw NullPointerException
     * when it is absent.
     */
    private User user;



    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Per-user data; each field is independent, and no setter touches another field.
     */
    public static class User {

        private String parentRole;
        private String userId;
        private String role;
        /**
         * Raw token string, stored without any "Bearer " prefix; request code elsewhere adds the
         * prefix when it builds headers.
         */
        private String token;
        private String userName;
        private String email;
        /**
         * Date is mutable and the getter returns this same reference, so changing the returned
         * object also changes the stored value.
         */
        private Date tokenUpdatedAt;
        private String companyName;
        /**
         * Permission flags; null until set, so reading a flag needs a null check on this object
         * first.
         */
        private UserPrivilegesBean userPrivileges;

        public String getParentRole() {
            return parentRole;
        }

        public void setParentRole(String parentRole) {
            this.parentRole = parentRole;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getCompanyName() {
            return companyName;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        public Date getTokenUpdatedAt() {
            return tokenUpdatedAt;
        }

        public void setTokenUpdatedAt(Date tokenUpdatedAt) {
            this.tokenUpdatedAt = tokenUpdatedAt;
        }

        public UserPrivilegesBean getUserPrivileges() {
            return userPrivileges;
        }

        public void setUserPrivileges(UserPrivilegesBean userPrivileges) {
            this.userPrivileges = userPrivileges;
        }

        /**
         * Each field is a nullable Boolean. Testing one directly in an if unboxes it, which throws
         * NullPointerException when the flag was never set, so Boolean.TRUE.equals(flag) treats a
         * missing flag as false.
         */
        public static class UserPrivilegesBean {

            /**
             * secondMqtt
             */

            private Boolean secondMqtt;
            /**
             * ivCurvet
             */

            private Boolean ivCurvet;
            /**
             * faultRecord
             */

            private Boolean faultRecord;
            /**
             * organization
             */

            private Boolean organization;
            /**
             * limitedReadWriteRegisters
             */

            private Boolean limitedReadWriteRegisters;
            /**
             * settingGateway
             */

            private Boolean settingGateway;
            /**
             * commissioningReport
             */

            private Boolean commissioningReport;
            /**
             * expertCommandRWRegister
             */

            private Boolean expertCommandRWRegister;
            /**
             * disable
             */

            private Boolean disable;
            /**
             * upgradeFirmware
             */

            private Boolean upgradeFirmware;

            /**
             * Like dataMode below, this flag has no description comment; it follows the same
             * null-or-boolean rule as the others.
             */
            private Boolean setupInvId;

            /**
             * Java allows a method to use a field declared further down the class, so this getter
             * and its setter work even though limitedReadRegisters appears after them.
             */
            public Boolean getLimitedReadRegisters() {
                return limitedReadRegisters;
            }

            public void setLimitedReadRegisters(Boolean limitedReadRegisters) {
                this.limitedReadRegisters = limitedReadRegisters;
            }

            /**
             * limitedReadRegisters
             */

            private Boolean limitedReadRegisters;

            /**
             * receiveEvent
             */

            private Boolean receiveEvent;

            /**
             * expertReadRegister
             */

            private Boolean expertReadRegister;

            /**
             * expertReadWriteRegister
             */

            private Boolean expertReadWriteRegister;

            /**
             * advancedUpgradeFirmware
             */

            private Boolean advancedUpgradeFirmware;

            /**
             * enableFullscreen
             */

            private Boolean enableFullscreen;

            /**
             * Nullable like the other flags; its accessors are the last pair in the class.
             */
            private Boolean dataMode;

            /**
             * The accessors below only read or write their own field, so their order in the class
             * has no effect.
             */
            public Boolean getExpertReadRegister() {
                return expertReadRegister;
            }

            public void setExpertReadRegister(Boolean expertReadRegister) {
                this.expertReadRegister = expertReadRegister;
            }

            public Boolean getExpertReadWriteRegister() {
                return expertReadWriteRegister;
            }

            public void setExpertReadWriteRegister(Boolean expertReadWriteRegister) {
                this.expertReadWriteRegister = expertReadWriteRegister;
            }

            public Boolean getAdvancedUpgradeFirmware() {
                return advancedUpgradeFirmware;
            }

            public void setAdvancedUpgradeFirmware(Boolean advancedUpgradeFirmware) {
                this.advancedUpgradeFirmware = advancedUpgradeFirmware;
            }

            public Boolean getEnableFullscreen() {
                return enableFullscreen;
            }

            public void setEnableFullscreen(Boolean enableFullscreen) {
                this.enableFullscreen = enableFullscreen;
            }

            public Boolean getReceiveEvent() {
                return receiveEvent;
            }

            public void setReceiveEvent(Boolean receiveEvent) {
                this.receiveEvent = receiveEvent;
            }

            public Boolean getUpgradeFirmware() {
                return upgradeFirmware;
            }

            public void setUpgradeFirmware(Boolean upgradeFirmware) {
                this.upgradeFirmware = upgradeFirmware;
            }

            public Boolean getDisable() {
                return disable;
            }

            public void setDisable(Boolean disable) {
                this.disable = disable;
            }

            public Boolean getExpertCommandRWRegister() {
                return expertCommandRWRegister;
            }

            public void setExpertCommandRWRegister(Boolean expertCommandRWRegister) {
                this.expertCommandRWRegister = expertCommandRWRegister;
            }

            public Boolean getCommissioningReport() {
                return commissioningReport;
            }

            public void setCommissioningReport(Boolean commissioningReport) {
                this.commissioningReport = commissioningReport;
            }

            public Boolean getSettingGateway() {
                return settingGateway;
            }

            public void setSettingGateway(Boolean settingGateway) {
                this.settingGateway = settingGateway;
            }

            public Boolean getLimitedReadWriteRegisters() {
                return limitedReadWriteRegisters;
            }

            public void setLimitedReadWriteRegisters(Boolean limitedReadWriteRegisters) {
                this.limitedReadWriteRegisters = limitedReadWriteRegisters;
            }

            public Boolean getOrganization() {
                return organization;
            }

            public void setOrganization(Boolean organization) {
                this.organization = organization;
            }

            public Boolean getFaultRecord() {
                return faultRecord;
            }

            public void setFaultRecord(Boolean faultRecord) {
                this.faultRecord = faultRecord;
            }

            public Boolean getIvCurvet() {
                return ivCurvet;
            }

            public void setIvCurvet(Boolean ivCurvet) {
                this.ivCurvet = ivCurvet;
            }

            /**
             * Returns null rather than false when the value was never provided.
             */
            public Boolean getSetupInvId() {
                return setupInvId;
            }

            public void setSetupInvId(Boolean setupInvId) {
                this.setupInvId = setupInvId;
            }

            public Boolean getSecondMqtt() {
                return secondMqtt;
            }

            public void setSecondMqtt(Boolean secondMqtt) {
                this.secondMqtt = secondMqtt;
            }

            public Boolean getDataMode() {
                return dataMode;
            }

            /**
             * Stores the value as given, null included; nothing converts it to a default.
             */
            public void setDataMode(Boolean dataMode) {
                this.dataMode = dataMode;
            }
        }
    }
}
