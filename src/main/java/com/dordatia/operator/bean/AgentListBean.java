/*
 * Holds the paged reply: the sites, each with its list of agents. Only sites has a setter; total,
 * page and every nested field have getters alone, so their values come from whatever builds the
 * object. Nothing is defaulted, so sites, agentList and the boxed total and page can be null.
 */
package com.dordatia.operator.bean;

import java.util.List;

/** Cloud reply of the installer's sites, each with the LinKIT agents (gateways) installed on it. */
public class AgentListBean {
    private List<SitesEntity> sites;
    /**
     * total and page are Integer boxes, so they are null when missing, and unboxing a null one
     * into an int throws.
     */
    private Integer total;
    private Integer page;

    public List<SitesEntity> getSites() {
        return sites;
    }

    public void setSites(List<SitesEntity> sites) {
        this.sites = sites;
    }

    public Integer getTotal() {
        return total;
    }

    public Integer getPage() {
        return page;
    }

    public static class SitesEntity {
        private String id;
        private String name;
        private String timezone;
        /**
         * A primitive int, so it reads 0 when absent, unlike the agent's version, which is a
         * String that reads null.
         */
        private int version;
        private List<AgentListEntity> agentList;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getTimezone() {
            return timezone;
        }

        public int getVersion() {
            return version;
        }

        public List<AgentListEntity> getAgentList() {
            return agentList;
        }

        public static class AgentListEntity {
            private String agentId;
            private String alias;
            private String gatewayId;
            private String version;

            public String getAgentId() {
                return agentId;
            }

            public String getAlias() {
                return alias;
            }

            public String getGatewayId() {
                return gatewayId;
            }

            public String getVersion() {
                return version;
            }
        }
    }
}
