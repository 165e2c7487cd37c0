package com.dordatia.operator.db.dao;

/**
 * Entity mapped to table "PROTOCOL_CONTENT": where the JSON content of one protocol is stored
 * (filesDir/protocolContent/&lt;protocolNumber&gt;). The id is the id of its Protocols row.
 */
public class ProtocolContent {

    private String id;
    private String protocolNumber;
    private String protocolContentPath;

    public ProtocolContent() {
    }

    public ProtocolContent(String id) {
        this.id = id;
    }

    public ProtocolContent(String id, String protocolNumber, String protocolContentPath) {
        this.id = id;
        this.protocolNumber = protocolNumber;
        this.protocolContentPath = protocolContentPath;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getProtocolNumber() { return protocolNumber; }
    public void setProtocolNumber(String protocolNumber) { this.protocolNumber = protocolNumber; }

    public String getProtocolContentPath() { return protocolContentPath; }
    public void setProtocolContentPath(String protocolContentPath) { this.protocolContentPath = protocolContentPath; }
}
