/*
 * Shows the countries from the arguments as a one-tap list, using each item's toString as its
 * text, and hands the tapped item to the hosting activity. The list lives in the arguments, so it
 * is there again when the dialog is re-created.
 */
package com.obnezo.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

/**
 * Lists the countries of the signup screen; the chosen one goes to
 * {@link SignupActivity#setCountryItem(CountryItem)}.
 */
public class CountryDialogFragment extends DialogFragment {
    private static final String TAG = "app_CountryDialogFragment";

    private static final String ARG_COUNTRIES = "countries";

    public static DialogFragment newInstance(ArrayList<CountryItem> countries) {
        CountryDialogFragment f = new CountryDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_COUNTRIES, countries);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<CountryItem> countries = getArguments().getParcelableArrayList(ARG_COUNTRIES);

        String[] texts = new String[countries.size()];
        // Each text has the same index as its item, so the tapped index picks the country
        // directly.
        for (int i = 0; i < texts.length; i++) {
            texts[i] = countries.get(i).toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_title_select_country);
        builder.setItems(texts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any host other than SignupActivity gets no callback; the dialog still closes on
                // a tap.
                if (getActivity() instanceof SignupActivity) {
                    ((SignupActivity) getActivity()).setCountryItem(countries.get(which));
                }
            }
        });
        return builder.create();
    }
}
