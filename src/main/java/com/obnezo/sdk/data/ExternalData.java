package com.obnezo.sdk.data;

/**
 * The {@link ExternalData} class holds what the external data server knows of a mobile number.
 * Like {@link MessageDelivery} it is kept for a while and then fetched again.
 */
public final class ExternalData {

    /**
     * The mobile number in E.164 format
     */
    public String msisdn;

    /**
     * The data the server returned for the number
     */
    public String data;

    /**
     * The timestamp in milliseconds the data was fetched
     */
    public long modifiedOn;


    public ExternalData(String msisdn, String data, long modifiedOn) {
        this.msisdn = msisdn;
        this.data = data;
        this.modifiedOn = modifiedOn;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ExternalData[msisdn=").append(msisdn)
                .append(", data=").append(data)
                .append(", modifiedOn=").append(modifiedOn)
                .append("]");
        return sb.toString();
    }
}
