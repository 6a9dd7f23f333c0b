package com.obnezo.sdk.data;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@link MessageAttachment} class represents the data structure containing the information about a {@link ChatMessage}'s attachment.
 */
public class MessageAttachment {
    public static final String TAG = "idtm_MessageAttachment";

    /**
     * getReference matches these value strings exactly and case-sensitively.
     */
    public enum ReferenceSource {
        YOUTUBE("youtube"),
        UNKNOWN("unknown");

        private String value;

        ReferenceSource(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }


    /**
     * getType matches these value strings exactly. CALL's value is "call-setup", not its constant
     * name.
     */
    public enum AttachmentType {
        DATA("data"),
        REFERENCE("reference"),
        PLACE("place"),
        STICKER("sticker"),
        CONTACT("contact"),
        CALL("call-setup"),
        RAW("raw");

        private String value;

        AttachmentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }


    /**
     * The {@link MessageAttachment}'s type.<br>
     */
    public AttachmentType type;

    /**
     * Optional caption associated to the {@link MessageAttachment}.
     */
    public String caption;

    /**
     * The {@link MessageAttachment}'s mime type
     */
    public String mimeType;

    /**
     * The {@link MessageAttachment}'s url
     */
    public String url;

    /**
     * The {@link MessageAttachment}'s thumbnail url (optional)
     */
    public String thumbnailUrl;

    /**
     * The size in bytes of the transfered {@link MessageAttachment}
     */
    public int size;

    /**
     * The {@link MessageAttachment}'s reference
     */
    public ReferenceSource reference;

    /**
     * The {@link MessageAttachment}'s place id if {@link AttachmentType} is place
     */
    public String placeId;

    /**
     * The {@link MessageAttachment}'s sticker asset
     */
    public String asset;


    /**
     * Fields other than type keep their defaults, null references and a size of 0. Each factory
     * below fills only the fields relevant to its type.
     */
    MessageAttachment(AttachmentType type) {
        this.type = type;
    }


    private MessageAttachment(AttachmentType type, String caption, int size,
                              String mimeType, String url, String thumbnailUrl,
                              ReferenceSource reference, String placeId, String asset) {
        this.type = type;
        this.caption = caption;
        this.size = size;
        this.mimeType = mimeType;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.reference = reference;
        this.placeId = placeId;
        this.asset = asset;
    }


    /**
     * Create a new reference {@link MessageAttachment}
     * @param caption - to be associated to the {@link MessageAttachment}. Optional.
     * @param mimeType - the {@link MessageAttachment}'s mime type
     * @param url - the {@link MessageAttachment}'s url
     * @param thumbnailUrl - the {@link MessageAttachment}'s thumbnail url. Optional.
     * @param reference - the {@link MessageAttachment}'s reference
     * @return a new reference {@link MessageAttachment}
     */
    public static final MessageAttachment newReferenceAttachment(String caption, String mimeType,
                                                                 String url, String thumbnailUrl,
                                                                 ReferenceSource reference) {
        MessageAttachment ma = new MessageAttachment(AttachmentType.REFERENCE);
        ma.caption = caption;
        ma.mimeType = mimeType;
        ma.url = url;
        ma.thumbnailUrl = thumbnailUrl;
        ma.reference = reference;
        return ma;
    }


    /**
     * Create a new place {@link MessageAttachment}
     *
     * @param url - the {@link MessageAttachment}'s url
     * @param thumbnailUrl - the {@link MessageAttachment}'s thumbnail url. Optional.
     * @param placeId - the {@link MessageAttachment}'s placeId
     * @return a new place {@link MessageAttachment}
     */
    public static final MessageAttachment newPlaceAttachment(String url, String thumbnailUrl, String placeId) {
        MessageAttachment ma = new MessageAttachment(AttachmentType.PLACE);
        ma.url = url;
        ma.thumbnailUrl = thumbnailUrl;
        ma.placeId = placeId;
        return ma;
    }


    /**
     * Create a new data {@link MessageAttachment}
     * @param caption - to be associated to the {@link MessageAttachment}. Optional.
     * @param mimeType - the {@link MessageAttachment}'s mime type
     * @param url - the {@link MessageAttachment}'s url
     * @param thumbnailUrl - the {@link MessageAttachment}'s thumbnail url. Optional.
     * @param size - the size in bytes of the transfered {@link MessageAttachment}
     * @return a new data {@link MessageAttachment}
     */
    public static final MessageAttachment newDataAttachment(String caption, String mimeType,
                                                            String url, String thumbnailUrl,
                                                            int size) {
        MessageAttachment ma = new MessageAttachment(AttachmentType.DATA);
        ma.caption = caption;
        ma.mimeType = mimeType;
        ma.url = url;
        ma.thumbnailUrl = thumbnailUrl;
        ma.size = size;
        return ma;
    }


    /**
     * Create a new sticker {@link MessageAttachment}
     * @param caption - to be associated to the {@link MessageAttachment}. Optional.
     * @param mimeType - the {@link MessageAttachment}'s mime type
     * @param url - the {@link MessageAttachment}'s url
     * @param thumbnailUrl - the {@link MessageAttachment}'s thumbnail url. Optional.
     * @param asset - the {@link MessageAttachment}'s sticker asset name
     * @return a new sticker {@link MessageAttachment}
     */
    public static final MessageAttachment newStickerAttachment(String caption, String mimeType,
                                                               String url, String thumbnailUrl,
                                                               String asset) {
        MessageAttachment ma = new MessageAttachment(AttachmentType.STICKER);
        ma.caption = caption;
        ma.mimeType = mimeType;
        ma.asset = asset;
        ma.url = url;
        ma.thumbnailUrl = thumbnailUrl;
        return ma;
    }


    /**
     * Create a new contact {@link MessageAttachment}
     * @param contact - the contact associated to the contact {@link MessageAttachment }. A json string
     * @return a new contact {@link MessageAttachment}
     */
    public static final MessageAttachment newContactAttachment(String contact) {
        MessageAttachment ma = new MessageAttachment(AttachmentType.CONTACT);
        // The contact JSON is carried in url, since there is no dedicated field for it.
        ma.url = contact;
        return ma;
    }


    /**
     * Create a new call {@link MessageAttachment}
     * @param offer - the offer associated to the call {@link MessageAttachment }. A json string
     * @return a new call {@link MessageAttachment}
     */
    public static final MessageAttachment newCallAttachment(String offer) {
        MessageAttachment ma = new MessageAttachment(AttachmentType.CALL);
        // The call offer JSON is likewise carried in url.
        ma.url = offer;
        return ma;
    }


    /**
     * Create a new raw {@link MessageAttachment}
     * @param mimeType - the {@link MessageAttachment}'s mime type
     * @param url - the {@link MessageAttachment}'s url
     * @param data - the {@link MessageAttachment}'s data, stored as thumbnail url
     * @return a new raw {@link MessageAttachment}
     */
    public static final MessageAttachment newRawAttachment(String mimeType, String url, String data) {
        MessageAttachment ma = new MessageAttachment(AttachmentType.RAW);
        ma.mimeType = mimeType;
        ma.url = url;
        // Raw data is carried in thumbnailUrl, so readers of a RAW attachment must look there
        // rather than treat the field as a thumbnail.
        ma.thumbnailUrl = data;
        return ma;
    }


    /**
     * @param type - the {@link AttachmentType}'s type
     * @return the {@link AttachmentType} enum corresponding to the attachment's type, null otherwise
     */
    public static final AttachmentType getType(String type) {
        // Unknown or null input yields null, so callers must handle a missing type.
        for (AttachmentType at : EnumSet.allOf(AttachmentType.class)) {
            if (at.getValue().equals(type))
                return at;
        }
        return null;
    }


    /**
     * Get the {@link MessageAttachment}'s type as string
     */
    public String getTypeString() {
        // This requires type to be set; the package constructor and all factories set it.
        return this.type.getValue();
    }


    /**
     * extract youtube id from youtube url
     * @param url - the youtube url to extract the informations
     * @return the url data if matches, null otherwise
     */
    static public String extractYoutubeId(String url) {
        String pattern = ".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*";
        Pattern regexp = Pattern.compile(pattern);
        // A null url throws NullPointerException here.
        Matcher res = regexp.matcher(url);
        if (res.matches()) {
            return res.group(1);
        } else {
            return null;
        }
    }


    /**
     * @param reference - the {@link AttachmentType}'s reference
     * @return the {@link ReferenceSource} enum corresponding to the attachment's reference source, null otherwise
     */
    static public final ReferenceSource getReference(String reference) {
        for (ReferenceSource rs : EnumSet.allOf(ReferenceSource.class)) {
            if (rs.getValue().equals(reference))
                return rs;
        }
        return null;
    }


    /**
     * Get the {@link MessageAttachment} reference as string
     */
    public String getReferenceString() {
        // Unlike getTypeString, this tolerates a missing reference.
        return (this.reference == null) ? null : this.reference.getValue();
    }


    /**
     * Convert the {@link MessageAttachment} object into a printable string
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // type and reference print as enum names such as REFERENCE, not as their value strings.
        sb.append("MessageAttachment[type=").append(this.type)
                .append(", caption=").append(this.caption)
                .append(", mimeType=").append(this.mimeType)
                .append(", url=").append(this.url)
                .append(", thumbnailUrl=").append(this.thumbnailUrl)
                .append(", size=").append(this.size);

        if (this.reference != null)
            sb.append(", reference=").append(this.reference);

        if (this.placeId != null)
            sb.append(", placeid=").append(this.placeId);

        sb.append("]");
        return sb.toString();
    }

}
