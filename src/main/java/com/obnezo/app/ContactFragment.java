package com.obnezo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.permissions.PermissionManager;
import com.obnezo.app.util.ListDialogFragment;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.app.util.ListDialogListener;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.ContactListener;
import com.obnezo.sdk.app.ContactManager;
import com.obnezo.sdk.app.RequestError;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.AddressBookContact;
import com.obnezo.sdk.data.AddressBookField;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.User;

import java.util.ArrayList;
import java.util.List;

public final class ContactFragment extends Fragment implements ContactListener, ListDialogListener {
  
  private static final String TAG = "app_ContactFragment";
  
  private static final int REQ_CREATE_CONVERSATION = 16;
  
  /**
   * The same action string is used for the receiver's filter and for the PendingIntent broadcast,
   * so both must stay equal.
   */
  private static final String SMS_SENT_INTENT = "SMS_SENT";
    
  private ContactFragmentParent fragmentParent;
  private boolean paused;
  private TopAvatarHandler avatarHandler;
  private Contact contact;
  private User user;
  
  private AddressBookContact addrContact;
  private ArrayList<String> normalizedNumbers;
  private ArrayList<MessageDelivery> msgDeliveries;
  private MessageDelivery primaryMsgDelivery;
  private List<MessageDelivery> filteredDeliveries;
  
  private Button buttonChat;
  private Button buttonAction;
  private Button buttonInvite;
  
  private TextView blockContact;
  private TextView unblockContact;
  
  private InitTask initTask;
  private BroadcastReceiver smsSentReceiver;
  
  // AppRequests
  private AppRequest loadRequest;			// refresh message deliveries
  private AppRequest blockRequest;		// block contact
  private AppRequest unblockRequest;		// unblock contact
  
  public static ContactFragment newInstance() {
    return new ContactFragment();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.contact_fragment, container, false);
    
    /* remember resources */
    buttonChat = (Button)v.findViewById(R.id.button_chat);
    buttonChat.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleButtonChat();
      }
    });
    // The edit button belongs to the activity's layout, not this fragment's view. It stays hidden
    // until setLoading(false) runs after the contact loads.
    buttonAction = (Button)getActivity().findViewById(R.id.button_action);
    buttonAction.setText(R.string.app_button_edit);
    buttonAction.setVisibility(View.GONE); // make visible after contact details are loaded
    buttonAction.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleButtonEdit();
      }
    });
    
    buttonInvite = (Button)v.findViewById(R.id.button_invite);
    buttonInvite.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleButtonInvite();
      }
    });
    
    blockContact = (TextView)v.findViewById(R.id.block_contact);
    unblockContact = (TextView)v.findViewById(R.id.unblock_contact);
    
    blockContact.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			showBlockContactDialog();
		}
    });
    
    unblockContact.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			showUnblockContactDialog();
		}
    });
    
    avatarHandler = new TopAvatarHandler(v);
    return v;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement ContactFragmentParent, or this cast throws
    // ClassCastException.
    fragmentParent = (ContactFragmentParent)activity;
  }

  @Override
  public void onPause() {
    super.onPause();
    paused = true;
    ContactManager cm = AppManager.getContactManager();
    cm.removeListener(this);
    
    if (smsSentReceiver != null) {
      getActivity().unregisterReceiver(smsSentReceiver);
      smsSentReceiver = null;
    }
    
    // onPostExecute does not run for a cancelled task; onCancelled clears initTask instead.
    if (initTask != null) {
      initTask.cancel(true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (!MainActivity.checkLoggedOut(getActivity())) {
      paused = false;
      // Request handles from before the pause are dropped, so completion callbacks for them match
      // nothing and cause no reload or toast.
      loadRequest = null;
      blockRequest = null;
      unblockRequest = null;
      ContactManager cm = AppManager.getContactManager();
      cm.addListener(this);
      
      loadFromStorage(true);
    }
  }

  @Override
  public void onContactsStored(List<Contact> contacts) {
    // nothing to do
  }

  @Override
  public void onAddressBookChanged(boolean selfChange, Uri uri) {
    // nothing to do
  }

  @Override
  public void onContactRequestFinished(AppRequest request, Bundle values) {
    if (!paused) {
      if (request.equals(loadRequest)) {
        loadRequest = null;
        loadFromStorage(false);
      } else if (request.equals(blockRequest)) {
        blockRequest = null;
        loadFromStorage(false);
        Toast.makeText(getActivity(), "Contact blocked", Toast.LENGTH_SHORT).show();
      } else if (request.equals(unblockRequest)) {
        unblockRequest = null;
        loadFromStorage(false);
        Toast.makeText(getActivity(), "Contact unblocked", Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  public void onContactRequestFailed(AppRequest request, RequestError error) {
    // A failed load still reloads from storage, now with refresh false, so the user sees the
    // cached data and not an endless spinner. A failed block or unblock reloads nothing, because
    // the stored state is unchanged.
    if (!paused && !fragmentParent.checkLoggedOut()) {
      if (request.equals(loadRequest)) {
        loadRequest = null;
        loadFromStorage(false);
      } else if (request.equals(blockRequest)) {
        blockRequest = null;
        Toast.makeText(getActivity(), "Block contact failed", Toast.LENGTH_SHORT).show();
      } else if (request.equals(unblockRequest)) {
        unblockRequest = null;
        Toast.makeText(getActivity(), "Unblock contact failed", Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  public void onMessageDeliveriesStored(List<MessageDelivery> messageDeliveries) {
    // Only deliveries already in the list are replaced, matched by equals. Deliveries for other
    // numbers are ignored, and nothing is added or removed.
    if (!paused && msgDeliveries != null) {
      boolean modified = false;
      for (MessageDelivery md : messageDeliveries) {
        int index = msgDeliveries.indexOf(md);
        if (index != -1) {
          msgDeliveries.set(index, md);
          modified = true;
        }
      }
      if (modified) {
        primaryMsgDelivery = MessageDelivery.getPrimaryMessageDelivery(msgDeliveries);
        
        /* update top avatar and contact details */
        showContactDetails();
        
        /* update action button */
        initActionButton();
        
        /* update block button */
        initBlockButton();
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQ_CREATE_CONVERSATION) {
      if (resultCode == Activity.RESULT_OK) {
        String conversationId = data.getStringExtra("conversationid");
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("conversationid", conversationId);
        intent.putExtra("title", "");
        startActivity(intent);
        // The contact screen is finished after the chat opens, so going back skips it.
        getActivity().finish();
      }
    }
  }
  
  @Override
  public void onListDialogClicked(String title, String tag, ListDialogItem item) {
    if (filteredDeliveries != null) {
      // item.action is the list index assigned in showSelectionDialog. The bound check drops a
      // click if the list shrank since the dialog was shown.
      if (item.action < filteredDeliveries.size()) {
        createConversation(filteredDeliveries.get(item.action));
      }
    }
  }
  
  private void showWarningDialog(int msg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(msg);
    builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
      }
    });
    builder.show();
  }
  
  @SuppressLint("NewApi")
  private void loadFromStorage(boolean refresh) {
    String lookupKey = fragmentParent.getLookupKey();
    // The progress state is shown only when switching away from a different loaded contact; on the
    // first load addrContact is still null and nothing is hidden here.
    if (addrContact != null && !addrContact.lookupKey.equals(lookupKey)) {
      /* another contact is loaded, show loading state */
      setLoading(true);
    }
    String refreshArg = (refresh) ? "true" : "false";
    
    initTask = new InitTask();
    // From API 11 on, a plain execute() would queue behind other tasks on the serial executor, so
    // the thread pool is requested explicitly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lookupKey, refreshArg);
    } else {
      initTask.execute(lookupKey, refreshArg);
    }
  }
  
  private void handleButtonEdit() {
    Intent intent = new Intent(Intent.ACTION_EDIT);
    Uri uri = ContactsContract.Contacts.getLookupUri(fragmentParent.getContactId(), fragmentParent.getLookupKey());
    intent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
    // This extra asks the contacts editor to return here once the edit is saved.
    intent.putExtra("finishActivityOnSaveCompleted", true);
    getActivity().startActivity(intent);
  }
  
  /**
   * filteredDeliveries is kept in a field so onListDialogClicked can map the chosen index back to
   * a delivery. The order of checks matters: an unknown or empty delivery warns first, NOT_ALLOWED
   * warns next, one match opens the conversation directly, and several matches ask the user to
   * pick a number.
   */
  private void handleButtonChat() {
    MessageDelivery.DeliveryVia dv = MessageDelivery.DeliveryVia.UNKNOWN;
    int size = 0;
    if (primaryMsgDelivery != null) {
      dv = primaryMsgDelivery.deliveryVia;
      filteredDeliveries = MessageDelivery.filter(msgDeliveries, new ArrayList<MessageDelivery>(), dv);
      size = filteredDeliveries.size();
    }
    
    if (size == 0 || dv == MessageDelivery.DeliveryVia.UNKNOWN) {
      showWarningDialog(R.string.app_dialog_contact_delivery_unknown);
    } else if (dv == MessageDelivery.DeliveryVia.NOT_ALLOWED) {
      showWarningDialog(R.string.app_dialog_conversation_create_not_allowed);
    } else if (size == 1) {
      createConversation(filteredDeliveries.get(0));
    } else {
      showSelectionDialog(filteredDeliveries);
    }
  }
  
  private void handleButtonInvite() {
    // An unavailable or denied permission shows a permission error, a request returns without any
    // feedback, and any other result goes on to the invite dialog.
    int permRes = PermissionManager.validate(getActivity(), Manifest.permission.SEND_SMS, 0);
    switch(permRes) {
      case PermissionManager.PERMISSION_UNAVAILABLE:
      case PermissionManager.PERMISSION_DENIED:
        Toast.makeText(getActivity(), getString(R.string.app_invite_permission_error), Toast.LENGTH_SHORT).show();
        return;
      case PermissionManager.PERMISSION_REQUESTED:
        return;
      default:
        showInviteDialog();
        return;
    }
  }
  
  private void sendInviteSMS() {
    if (user != null) {
      if (smsSentReceiver == null) {
        smsSentReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            switch (getResultCode()) {
            case Activity.RESULT_OK:
              Toast.makeText(getActivity(), getString(R.string.app_invite_sent), Toast.LENGTH_SHORT).show();
              break;
            default:
              Toast.makeText(getActivity(), getString(R.string.app_invite_failed), Toast.LENGTH_SHORT).show();
              break;
            }
          }
        };
      }

      try {
        // The receiver is unregistered in onPause, which is why it is registered again on each
        // send. Any failure while building or sending the SMS is reported with the failure toast
        // and logged.
        getActivity().registerReceiver(smsSentReceiver, new IntentFilter(SMS_SENT_INTENT));
        
        SmsManager smsManager = SmsManager.getDefault();
        String userName = user.getDisplayName();
        String sms = String.format(getString(R.string.app_invite_sms_content), userName);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(SMS_SENT_INTENT), 0);
        smsManager.sendTextMessage(addrContact.getPrimaryMobileNumber(), null, sms, pendingIntent, null);
      } catch (Exception e) {
        Toast.makeText(getActivity(), getString(R.string.app_invite_failed), Toast.LENGTH_SHORT).show();
        Log.w(TAG, "sendInviteSMS: " + e.toString());
      }
    }
  }
  
  private void showInviteDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.app_dialog_invite_message);
    builder.setPositiveButton(R.string.app_button_send, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        sendInviteSMS();
      }
    });
    builder.setNegativeButton(R.string.app_button_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
      }
    });
    builder.show();
  }
  
  private void showSelectionDialog(List<MessageDelivery> buf) {
    Resources res = getResources();
    ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();
    int count = buf.size();
    for (int i=0; i<count; i++) {
      MessageDelivery md = buf.get(i);
      items.add(new ListDialogItem(i, md.mobileNumber));
    }
    ListDialogFragment listDialog = ListDialogFragment.newInstance(res.getString(R.string.app_title_select_number), addrContact.lookupKey, items);
    listDialog.setTargetFragment(this, 0);
    listDialog.show(getActivity().getSupportFragmentManager(), "dialog");
  }
  
  private void createConversation(MessageDelivery md) {
    ArrayList<Contact> buf = new ArrayList<Contact>();
    buf.add(new Contact(null, addrContact.givenName, addrContact.familyName, md.mobileNumber));
    Intent intent = new Intent(getActivity(), CreateConversationActivity.class);
    intent.putExtra("contacts", buf);
    startActivityForResult(intent, REQ_CREATE_CONVERSATION);
  }
  
  /**
   * Loading hides the chat, invite and edit buttons. Leaving the loading state shows only the edit
   * button again; chat and invite visibility is set by initActionButton.
   */
  private void setLoading(boolean loading) {
    ProgressBar pb = (ProgressBar)getView().findViewById(R.id.progressbar);
    if (loading) {
      /* hide buttons */
      buttonInvite.setVisibility(View.GONE);
      buttonChat.setVisibility(View.GONE);
      buttonAction.setVisibility(View.GONE);
      pb.setVisibility(View.VISIBLE);
    } else {
      buttonAction.setVisibility(View.VISIBLE);
      pb.setVisibility(View.GONE);
    }
  }
  
  private void initActionButton() {
    MessageDelivery.DeliveryVia dv = MessageDelivery.DeliveryVia.UNKNOWN;
    if (primaryMsgDelivery != null) {
      dv = primaryMsgDelivery.deliveryVia;
    }
    // Only IP or SMS delivery allows chat. Every other value, including a missing primary
    // delivery, offers an invite instead.
    switch(dv) {
      case IP:
      case SMS:
        buttonInvite.setVisibility(View.GONE);
        buttonChat.setVisibility(View.VISIBLE);
        break;
      default:
        buttonInvite.setVisibility(View.VISIBLE);
        buttonChat.setVisibility(View.GONE);
        break;
    }
  }
  
  private void initBlockButton() {
	  // With no app contact for the primary number, neither blocking option is shown. This also
	  // keeps the block dialogs, which read contact.userId, unreachable while contact is null.
	  if (contact == null) {
		  blockContact.setVisibility(View.GONE);
		  unblockContact.setVisibility(View.GONE);
	  } else {
		  if (contact.blocked) {
			  blockContact.setVisibility(View.GONE);
			  unblockContact.setVisibility(View.VISIBLE);
		  } else {
			  blockContact.setVisibility(View.VISIBLE);
			  unblockContact.setVisibility(View.GONE);
		  }
	  }
  }
  
  /**
   * The list positions must match the order doInBackground adds them: 0 user, 1 address book
   * contact, 2 normalized numbers, 3 stored deliveries, 4 refresh flag, 5 app contact (may be
   * null), 6 primary delivery (may be null). A null list means there was no user or no address
   * book contact for the key.
   */
  private void handleInitTaskResult(List<Object> list) {
    if (!paused) {
      if (list == null) {
        fragmentParent.notifyError();
      } else {
        user = (User)list.get(0);
        addrContact = (AddressBookContact)list.get(1);
        normalizedNumbers = (ArrayList<String>)list.get(2);
        msgDeliveries = (ArrayList<MessageDelivery>)list.get(3);
        
        boolean refresh = (Boolean)list.get(4);
        contact = (Contact)list.get(5);
        primaryMsgDelivery = (MessageDelivery)list.get(6);
        
        ContactManager cm = AppManager.getContactManager();
        // More numbers than stored deliveries means at least one number has no cached delivery.
        // With refresh the deliveries are requested and onContactRequestFinished reloads with
        // refresh false, so there is at most one refresh round. Without it, what is cached is
        // shown along with a warning.
        if (normalizedNumbers.size() > msgDeliveries.size()) {
          if (refresh) {
            setLoading(true);
            loadRequest = cm.refreshMessageDeliveries(normalizedNumbers);
          } else {
            showContactDetails();
            initActionButton();
            initBlockButton();
            setLoading(false);
            showWarningDialog(R.string.app_dialog_contact_delivery_unknown);
          }
        } else {
          showContactDetails();
          initActionButton();
          initBlockButton();
          setLoading(false);
          
          // Here every number already has a delivery, so this refresh runs in the background
          // without keeping its request. Updated entries arrive through onMessageDeliveriesStored
          // instead of triggering a reload.
          if (refresh && normalizedNumbers.size() > 0) {
            cm.refreshMessageDeliveries(normalizedNumbers);
          }
        }
      }
    }
  }
  
  private void showContactDetails() {
    /* set name as title */
    fragmentParent.setTitle(addrContact.getDisplayName());
  
    /* show avatar */
    avatarHandler.setAvatar(getActivity(), addrContact.avatarUri);
    
    /* show available contact fields */
    LinearLayout ll = (LinearLayout)getView().findViewById(R.id.field_layout);
    // Cleared first because this runs again on each delivery update and would otherwise stack
    // duplicate rows.
    ll.removeAllViews();
    LayoutInflater li = getActivity().getLayoutInflater();
    
    View noView = null;
    // Fields are grouped by type in this order: phones, then emails, then web pages.
    addFields(ll, li, noView, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
    addFields(ll, li, noView, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
    addFields(ll, li, noView, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
  }
  
  private void addFields(LinearLayout ll, LayoutInflater li, View view, String mimeType) {
    ArrayList<AddressBookField> fields = new ArrayList<AddressBookField>();
    addrContact.getFields(mimeType, fields);
    
    // A row is inflated for every field, but only fields of the requested MIME type are added to
    // the layout.
    for (final AddressBookField field : addrContact.fields) {
      View fieldView = li.inflate(R.layout.contact_field, ll, false);
      if (field.mimeType.equals(mimeType)) {
        if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
          setMobileNumber(field, fieldView);
          ll.addView(fieldView);
        }
        if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
          setEmail(field, fieldView);
          ll.addView(fieldView);
        }
        if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
          setWebPage(field, fieldView);
          ll.addView(fieldView);
        }
      }
    }
  }
  
  private void setMobileNumber(final AddressBookField field, View view) {
    /* set underlying button */
    ImageButton ib = (ImageButton)view.findViewById(R.id.button);
    ib.setImageResource(R.drawable.phone_icon);
    ib.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleMobileNumber(field);
      }
    });
    
    /* set label */
    TextView tv = (TextView)view.findViewById(R.id.label);
    // A custom label wins; otherwise the standard label for the phone type is shown.
    if (field.label != null) {
      tv.setText(field.label);
    } else {
      tv.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(field.type));
    }
      
    /* set number */
    tv = (TextView)view.findViewById(R.id.value);
    tv.setText(field.value1);
  }
  
  private void setEmail(final AddressBookField field, View view) {
    /* set underlying button */
    ImageButton ib = (ImageButton)view.findViewById(R.id.button);
    ib.setImageResource(R.drawable.email_icon);
    ib.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleEmail(field);
      }
    });
    
    /* set label */
    TextView tv = (TextView)view.findViewById(R.id.label);
    int labelPrefix = R.string.app_title_email;
    // The label is the prefix string followed directly by the custom or type label, with no
    // separator added here.
    StringBuilder emailValue = new StringBuilder(getResources().getString(labelPrefix));
    if (field.label != null) {
      emailValue.append(field.label);
    } else {
      int labelResource = ContactsContract.CommonDataKinds.Email.getTypeLabelResource(field.type);
      emailValue.append(getResources().getString(labelResource));
    }
    tv.setText(emailValue.toString());
    
    /* set email */
    TextView valueView = (TextView)view.findViewById(R.id.value);
    valueView.setText(field.value2);
  }
  
  private void setWebPage(final AddressBookField field, View view) {
    /* set underlying button */
    ImageButton ib = (ImageButton)view.findViewById(R.id.button);
    ib.setImageResource(R.drawable.web_icon);
    ib.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleWebPage(field);
      }
    });
    
    /* set label */
    TextView tv = (TextView)view.findViewById(R.id.label);
    int labelPrefix = R.string.app_title_web_page;
    StringBuilder webValue = new StringBuilder(getResources().getString(labelPrefix));
    tv.setText(webValue.toString());
    
    /* set uri */
    TextView valueView = (TextView)view.findViewById(R.id.value);
    valueView.setText(field.value2);
  }
  
  private void handleMobileNumber(AddressBookField field) {
    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + field.value2));
    startActivity(callIntent);
  }
  
  private void handleEmail(AddressBookField field) {
    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + field.value2));
    startActivity(emailIntent);
  }

  private void handleWebPage(AddressBookField field) {
    /* Uri must have a scheme */
    String url = field.value2;
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      url = "http://" + url;
    }
    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    startActivity(webIntent);
  }
  
  private void showBlockContactDialog() {
	  	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.app_dialog_block_contact);
		builder.setPositiveButton(R.string.app_button_block, new DialogInterface.OnClickListener() {
		        @Override
			public void onClick(DialogInterface dialog, int which) {
				blockRequest = AppManager.getContactManager().blockContact(contact.userId, true);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.app_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.show();
  }
  
  private void showUnblockContactDialog() {
	  	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.app_dialog_unblock_contact);
		builder.setPositiveButton(R.string.app_button_unblock, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				unblockRequest = AppManager.getContactManager().blockContact(contact.userId, false);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.app_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.show();
  }
  
  private class InitTask extends AsyncTask<String, Void, List<Object>> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected List<Object> doInBackground(String... params) {
          List<Object> list = null;
          UserManager um = AppManager.getUserManager();
          User user = um.getUser();
          if (user != null) {
            ContactManager cm = AppManager.getContactManager();
            AddressBookContact c = cm.getAddressBookContact(params[0], null);
            // A cancelled task stops before the per-number lookups, and returns null if it is
            // cancelled during them.
            if (c != null && !isCancelled()) {
              ArrayList<String> numbers = c.getNormalizedNumbers(new ArrayList<String>());              
              ArrayList<MessageDelivery> mdBuf = new ArrayList<MessageDelivery>();
              for (String nr : numbers) { 
                if (!isCancelled()) {
                  MessageDelivery md = cm.getMessageDelivery(nr);
                  // Numbers without a stored delivery are skipped, so mdBuf can be shorter than
                  // numbers. handleInitTaskResult relies on that difference to decide whether to
                  // refresh.
                  if(md != null)
                	  mdBuf.add(md);
                } else { return null; }
              }
              
              MessageDelivery md = MessageDelivery.getPrimaryMessageDelivery(mdBuf);
              Contact contact = null;
              // The app contact is looked up only by the primary delivery's number. It stays null
              // when there is no primary delivery.
              if(md != null) {
            	  contact = cm.getContactByMsisdn(md.mobileNumber);
              }
              
              list = new ArrayList<Object>();
              list.add(user);
              list.add(c);
              list.add(numbers);
              list.add(mdBuf);
              list.add(new Boolean("true".equals(params[1])));
              list.add(contact);
              list.add(md);
            }
          }
          return list;
        }

        @Override
        protected void onPostExecute(List<Object> list) { 
          handleInitTaskResult(list);
          initTask = null;
        }
        
        @Override
        protected void onCancelled() {
          initTask = null;
        }
  }

}
