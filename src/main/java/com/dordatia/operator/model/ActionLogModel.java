/*
 * Plain Serializable holder with getters and setters for an entry's id, agent, time and content.
 */
package com.dordatia.operator.model;

import java.io.Serializable;

/**
 * A command reply logged for an agent at a time (ms).
 */
public class ActionLogModel implements Serializable {
    /**
     * Stays 0 unless setId is called; neither constructor sets it.
     */
    private long id;
    private String agentId;
    private long time;
    private String content;

    /**
     * Leaves every field at its default: 0 for id and time, null for the strings.
     */
    public ActionLogModel() {
    }

    public ActionLogModel(String agentId, long time, String content) {
        this.agentId = agentId;
        this.time = time;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
