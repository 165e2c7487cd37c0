/*
 * Holds one protocol record, both as a greenDAO entity for the PROTOCOLS table and as an object
 * Gson can fill from JSON. Two nested helpers handle the fields that are not plain columns.
 * SameProductProtocolsConverter turns the list of same-product protocols into JSON text and back
 * for storage. JsonTextAdapter lets suitModels accept either a JSON string or any other JSON
 * value, keeping it as text. The record and its nested bean are Serializable, so they can be
 * passed whole.
 */
package com.dordatia.operator.db.dao;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.greenrobot.greendao.converter.PropertyConverter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Entity mapped to table "PROTOCOLS": one device protocol of the cloud list (and of the bundled
 * p/list.json). suitModels is the JSON array text of the models it suits, e.g. ["A1","B2"].
 */
public class Protocols implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it makes objects serialized with the old
     * value unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String protocolNumber;
    private String protocolName;
    private String displayName;
    private Date updateAt;
    private Boolean defaultVersion;
    /**
     * Gson reads this field through JsonTextAdapter, so an array such as ["A1","B2"] arrives as
     * its JSON text and a plain string arrives unchanged.
     */
    @JsonAdapter(JsonTextAdapter.class)
    private String suitModels;
    /**
     * Kept as a list in memory but stored as one TEXT column through
     * SameProductProtocolsConverter.
     */
    private List<SameProductProtocolBean> sameProductProtocols;

    public Protocols() {
    }

    public Protocols(String id) {
        this.id = id;
    }

    public Protocols(String id, String protocolNumber, String protocolName, String displayName, Date updateAt,
                     Boolean defaultVersion, String suitModels, List<SameProductProtocolBean> sameProductProtocols) {
        this.id = id;
        this.protocolNumber = protocolNumber;
        this.protocolName = protocolName;
        this.displayName = displayName;
        this.updateAt = updateAt;
        this.defaultVersion = defaultVersion;
        this.suitModels = suitModels;
        this.sameProductProtocols = sameProductProtocols;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getProtocolNumber() { return protocolNumber; }
    public void setProtocolNumber(String protocolNumber) { this.protocolNumber = protocolNumber; }

    public String getProtocolName() { return protocolName; }
    public void setProtocolName(String protocolName) { this.protocolName = protocolName; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public Date getUpdateAt() { return updateAt; }
    public void setUpdateAt(Date updateAt) { this.updateAt = updateAt; }

    public Boolean getDefaultVersion() { return defaultVersion; }
    public void setDefaultVersion(Boolean defaultVersion) { this.defaultVersion = defaultVersion; }

    public String getSuitModels() { return suitModels; }
    public void setSuitModels(String suitModels) { this.suitModels = suitModels; }

    public List<SameProductProtocolBean> getSameProductProtocols() { return sameProductProtocols; }
    public void setSameProductProtocols(List<SameProductProtocolBean> sameProductProtocols) { this.sameProductProtocols = sameProductProtocols; }

    /** Another protocol of the same product type, offered as an alternative to this one. */
    public static class SameProductProtocolBean implements Serializable {
        /**
         * The bean travels inside Protocols' list when a Protocols is serialized, so it must stay
         * Serializable too.
         */
        private static final long serialVersionUID = 1L;
        private String protocolNumber;
        private String protocolName;
        private String protocolDesc;
        private String protocolDescEn;

        public String getProtocolNumber() { return protocolNumber; }
        public void setProtocolNumber(String protocolNumber) { this.protocolNumber = protocolNumber; }

        public String getProtocolName() { return protocolName; }
        public void setProtocolName(String protocolName) { this.protocolName = protocolName; }

        public String getProtocolDesc() { return protocolDesc; }
        public void setProtocolDesc(String protocolDesc) { this.protocolDesc = protocolDesc; }

        public String getProtocolDescEn() { return protocolDescEn; }
        public void setProtocolDescEn(String protocolDescEn) { this.protocolDescEn = protocolDescEn; }
    }

    /** Stores sameProductProtocols as JSON text. */
    public static class SameProductProtocolsConverter implements PropertyConverter<List<SameProductProtocolBean>, String> {
        /**
         * One shared Gson instance; Gson keeps no per-call state, so it is reused for every
         * conversion.
         */
        private static final Gson GSON = new Gson();

        @Override
        public List<SameProductProtocolBean> convertToEntityProperty(String databaseValue) {
            // A NULL column gives a null list, not an empty one. An empty list is stored as "[]"
            // and reads back as an empty list.
            if (databaseValue == null) return null;
            // The anonymous TypeToken keeps the element type, so items come back as
            // SameProductProtocolBean rather than generic maps.
            return GSON.fromJson(databaseValue, new TypeToken<List<SameProductProtocolBean>>() {}.getType());
        }

        @Override
        public String convertToDatabaseValue(List<SameProductProtocolBean> entityProperty) {
            return entityProperty == null ? null : GSON.toJson(entityProperty);
        }
    }

    /** Reads a JSON array (or any value) as its JSON text, and a JSON string as it is. */
    public static class JsonTextAdapter extends TypeAdapter<String> {
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            // Writes the stored text back out as a JSON string value, not as raw JSON. read
            // returns such a string unchanged, so the text survives a write followed by a read.
            out.value(value);
        }

        @Override
        public String read(JsonReader in) throws IOException {
            // peek chooses the branch without consuming the token.
            JsonToken token = in.peek();
            if (token == JsonToken.NULL) {
                // The null token must still be consumed, or the reader would stay on it for the
                // next field.
                in.nextNull();
                return null;
            }
            if (token == JsonToken.STRING) {
                return in.nextString();
            }
            // Any other token (array, object, number, boolean) is parsed as a whole tree and
            // reprinted as compact JSON. For example, [ "A1" , "B2" ] becomes ["A1","B2"], and the
            // number 3 becomes "3".
            JsonElement element = new Gson().fromJson(in, JsonElement.class);
            return element.toString();
        }
    }
}
