package com.obnezo.app;

import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.MessageDelivery.DeliveryVia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One row of {@link SelectContactsFragment}: an address book contact, how it is reached and, when
 * it is chosen, the number chosen. Rows compare by identity.
 */
public class ContactsItem {

    public final AddressBookContact contact;

    /**
     * The contact's numbers in E.164 form, the keys of its message deliveries
     */
    public final ArrayList<String> normalizedNumbers;

    /**
     * How the contact is reached: that of its primary delivery; null while none of its numbers has
     * a delivery yet, UNKNOWN when it has no number the server could be asked about
     */
    public DeliveryVia deliveryVia;

    /**
     * The delivery of the number chosen, null when the contact is not chosen
     */
    public MessageDelivery messageDelivery;

    public ContactsItem(AddressBookContact contact) {
        this.contact = contact;
        normalizedNumbers = contact.getNormalizedNumbers(new ArrayList<String>());
    }

    /**
     * Takes the contact's deliveries from the map.
     *
     * @param map the known deliveries by number
     * @param buf filled with the contact's deliveries, in the order of its numbers
     */
    public void update(HashMap<String, MessageDelivery> map, List<MessageDelivery> buf) {
        MessageDelivery.filter(map, buf, normalizedNumbers);

        MessageDelivery primary = MessageDelivery.getPrimaryMessageDelivery(buf);
        if (primary != null) {
            deliveryVia = primary.deliveryVia;
        } else {
            // Without a number there is nothing to refresh: such a contact can only be invited
            deliveryVia = normalizedNumbers.isEmpty() ? DeliveryVia.UNKNOWN : null;
        }

        // The chosen number stays chosen while it can still be written to
        if (messageDelivery != null) {
            int index = buf.indexOf(messageDelivery);
            MessageDelivery md = index >= 0 ? buf.get(index) : null;
            messageDelivery = md != null && (md.deliveryVia == DeliveryVia.IP || md.deliveryVia == DeliveryVia.SMS) ? md : null;
        }
    }

    /**
     * @return the badge telling how the contact is reached, -1 for none (it can be invited)
     */
    public int getBadgeResource() {
        if (deliveryVia == DeliveryVia.IP) {
            return R.drawable.badge_ip;
        }
        if (deliveryVia == DeliveryVia.SMS) {
            return R.drawable.badge_sms;
        }
        return -1;
    }
}
