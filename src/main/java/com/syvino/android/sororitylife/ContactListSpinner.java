package com.syvino.android.sororitylife;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * ContactListSpinner
 * A spinner widget that contains info about a specific contact record item,
 * including the contact's name, plus some info contained in the row, like
 * its position.
 * ContactPicker uses this 
 */
public class ContactListSpinner extends Spinner {
    public ContactListSpinner(Context context) {
        super(context);
    }

    public ContactListSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactListSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    // plus some extra info
    public int adapterPosition;
    public String firstName;
    public String lastName;
}
