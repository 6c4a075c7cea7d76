package com.smaato.soma;

/** Stand-in for Smaato's ad settings (the SDK is not served here). */
public class AdSettings {
    private long publisherId;
    private long adspaceId;

    public void setPublisherId(long id) { publisherId = id; }

    public void setAdspaceId(long id) { adspaceId = id; }

    public long getPublisherId() { return publisherId; }

    public long getAdspaceId() { return adspaceId; }
}
