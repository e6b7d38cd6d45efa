/*
 * Holds the object id and hash from an upload reply, read by Gson from the x-obs-oid and
 * x-obs-hash keys, outside the code/message/result envelope.
 */
package com.linecorp.moments.api.model;

import com.google.gson.annotations.SerializedName;

public class ObsUploadResponse {

    @SerializedName("x-obs-oid")
    private String fObsOid;

    @SerializedName("x-obs-hash")
    private String fObsHash;

    public String getObsOid() {
        return fObsOid;
    }

    public void setObsOid(String obsOid) {
        this.fObsOid = obsOid;
    }

    public String getObsHash() {
        return fObsHash;
    }

    public void setObsHash(String obsHash) {
        this.fObsHash = obsHash;
    }

}
