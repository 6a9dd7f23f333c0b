/*
 * Receives SMS broadcasts and either pulls verification codes out of incoming texts or turns send
 * and delivery reports into status updates for the SDK service. For an incoming SMS, the raw PDUs
 * are parsed into SmsMessage objects, and each body is searched for a signup or password marker;
 * the text after the marker goes to the UserManager. Any other broadcast is read as a report on an
 * SMS the SDK sent. Its result code and "type" extra decide which status intent is started on
 * AppService.
 */
package com.obnezo.sdk.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.obnezo.sdk.data.RemoteMessage;
import com.obnezo.sdk.service.AppService;

/**
 * The SMS broadcast receiver receives text messages and sends events to the SDK
 */
public final class SMSBroadcastReceiver extends BroadcastReceiver {
    /**
     * Extra key whose value is REMOTE_SMS_SENT or REMOTE_SMS_DELIVERED; a missing value reads as
     * -1, and such a report is ignored.
     */
    public static final String REMOTE_MESSAGE_BROADCAST_TYPE = "type";
    public static final int REMOTE_SMS_SENT = 0;
    public static final int REMOTE_SMS_DELIVERED = 1;

    private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private static final String TAG = "idtm_SMSBroadcastReceiver";
    private static final String SMS_FORMAT = "3gpp";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any broadcast without the received-SMS action is assumed to be a sent or delivered
        // report.
        if(action != null && action.equals(ACTION_SMS_RECEIVED)) {
            SmsMessage[] msgs = getMessagesFromIntent(intent);
            for(SmsMessage sms : msgs) {
                handleSmsMessage(sms);
            }
        } else {
            handleRemoteMessage(context, intent);
        }

        // Runs after handleRemoteMessage, which has already read the incoming result code; calling
        // it earlier would hide a send failure.
        setResultCode(Activity.RESULT_OK);
    }

    private void handleRemoteMessage(Context context, Intent intent) {
        int type = intent.getIntExtra(REMOTE_MESSAGE_BROADCAST_TYPE, -1);
        String id = intent.getStringExtra("remotemessageid");
        String body = intent.getStringExtra("remotemessagebody");
        String number = intent.getStringExtra("remotemessagenumber");

        // The result code holds the sending outcome. Codes not listed fall through with no action,
        // and failures are only reported for sent reports, never for delivery reports.
        switch(getResultCode())
        {
            case Activity.RESULT_OK:
                if(type == REMOTE_SMS_SENT) {
                    handleSMSSent(context, id, body, number);
                } else if(type == REMOTE_SMS_DELIVERED) {
                    handleSMSDelivered(context, id);
                }
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            case SmsManager.RESULT_ERROR_NO_SERVICE:
            case SmsManager.RESULT_ERROR_NULL_PDU:
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                if(type == REMOTE_SMS_SENT) {
                    handleSendSMSFailed(context, id);
                }
                break;
        }
    }

    private void handleSendSMSFailed(Context context, String id) {
        Intent intent = new Intent(context, AppService.class);
        intent.putExtra("remotemessagestatus", RemoteMessage.RemoteMessageStatus.FAILED);
        intent.putExtra("remotemessageid", id);
        context.startService(intent);
    }

    private void handleSMSSent(Context context, String id, String body, String number) {
        Intent intent = new Intent(context, AppService.class);
        intent.putExtra("remotemessagestatus", RemoteMessage.RemoteMessageStatus.SENT);
        intent.putExtra("remotemessageid", id);
        context.startService(intent);
    }

    private void handleSMSDelivered(Context context, String id) {
        Intent intent = new Intent(context, AppService.class);
        intent.putExtra("remotemessagestatus", RemoteMessage.RemoteMessageStatus.DELIVERED);
        intent.putExtra("remotemessageid", id);
        context.startService(intent);
    }

    /**
     * Handles and sorts the SMS received
     *
     * @param sms the sms message
     */
    private void handleSmsMessage(SmsMessage sms) {
        if(sms != null) {
            String body = null;
            // If getMessageBody throws, the body stays null and the message is skipped.
            try {
                body = sms.getMessageBody();
            } catch(Exception e) {
                Log.w(TAG, "Exception in getMessageBody: " + e.toString());
            }
            if(!TextUtils.isEmpty(body)) {
                body = body.trim();
                // The signup marker is checked first, so a body holding both markers yields a
                // signup code. For example, "Code: #s1234" gives "1234", but "#s1234 thanks" gives
                // "1234 thanks", because only the whole body is trimmed.
                int codeStart = body.indexOf("#s");
                if(codeStart != -1) {
                    handleCodeReceived(UserManager.VerificationCode.CODE_SIGNUP, body.substring(codeStart + 2));
                } else {
                    codeStart = body.indexOf("#p");
                    if(codeStart != -1) {
                        handleCodeReceived(UserManager.VerificationCode.CODE_PASSWORD, body.substring(codeStart + 2));
                    }
                }
            }
        }
    }

    private void handleCodeReceived(UserManager.VerificationCode type, String code) {
        UserManager um = AppManager.getUserManager();
        // With no UserManager available, the code is dropped.
        if(um != null) {
            um.notifyVerificationCodeReceived(type, code);
        }
    }

    /**
     * Returns the list of message from the intent
     *
     * @param intent the intent that threw the broadcast
     * @return a list of SMS messages found in the intent
     */
    private SmsMessage[] getMessagesFromIntent(Intent intent) {
        SmsMessage [] msgs;
        // Each element is one PDU's bytes. A multipart SMS produces several messages, and each is
        // scanned on its own, so a marker must sit within a single part.
        Object[] messages = (Object[]) intent.getSerializableExtra("pdus");
        // The system names the PDUs' format ("3gpp" or "3gpp2" on a CDMA network)
        String format = intent.getStringExtra("format");
        byte[][] pduObjs = new byte[messages.length][];

        for (int i = 0; i < messages.length; i++) {
            pduObjs[i] = (byte[]) messages[i];
        }
        byte[][] pdus = new byte[pduObjs.length][];
        int pduCount = pdus.length;
        msgs = new SmsMessage[pduCount];
        for (int i = 0; i < pduCount; i++) {
            pdus[i] = pduObjs[i];
            // Uses the broadcast's own format and falls back to 3gpp when the extra is missing.
            msgs[i] = SmsMessage.createFromPdu(pdus[i], format != null ? format : SMS_FORMAT);
        }
        return msgs;
    }
}
