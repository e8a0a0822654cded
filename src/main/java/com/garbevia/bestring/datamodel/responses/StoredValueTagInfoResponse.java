package com.garbevia.bestring.datamodel.responses;

/**
 * Reply of GET /StoredValueTagInfo: a result code and, with OK, the wristband's stored-value info.
 */
public class StoredValueTagInfoResponse {

    public enum Code {
        OK, NOT_FOUND, ERROR
    }

    private Code code;
    private StoredValueTagInfo content;

    public Code getCode() {
        return code;
    }

    public StoredValueTagInfo getContent() {
        return content;
    }
}
