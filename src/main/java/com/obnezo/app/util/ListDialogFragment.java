package com.obnezo.app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.ArrayList;

/**
 * A titled list of choices. The chosen item goes to the target fragment when one was set with
 * setTargetFragment, else to the host Activity; either must implement {@link ListDialogListener}.
 */
public class ListDialogFragment extends DialogFragment {
    private static final String TAG = "app_ListDialogFragment";

    private static final String ARG_TITLE = "title";
    private static final String ARG_TAG = "tag";
    private static final String ARG_ITEMS = "items";

    /**
     * @param title shown on top, and handed back to the listener
     * @param tag   handed back to the listener unchanged, may be null
     * @param items the rows, in order
     */
    public static ListDialogFragment newInstance(String title, String tag, ArrayList<ListDialogItem> items) {
        ListDialogFragment f = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_TAG, tag);
        args.putParcelableArrayList(ARG_ITEMS, items);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String title = args.getString(ARG_TITLE);
        final String tag = args.getString(ARG_TAG);
        final ArrayList<ListDialogItem> items = args.getParcelableArrayList(ARG_ITEMS);

        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = items.get(i).text;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setItems(texts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyListener(title, tag, items.get(which));
            }
        });
        return builder.create();
    }

    private void notifyListener(String title, String tag, ListDialogItem item) {
        Fragment target = getTargetFragment();
        if (target instanceof ListDialogListener) {
            ((ListDialogListener) target).onListDialogClicked(title, tag, item);
        } else if (getActivity() instanceof ListDialogListener) {
            ((ListDialogListener) getActivity()).onListDialogClicked(title, tag, item);
        } else {
            Log.w(TAG, "No ListDialogListener for " + title);
        }
    }
}
