/*
 * Lets the user pick phone numbers or email addresses from the device's contacts and returns the
 * picks to the caller. onCreate reads the request flags from the intent extras and lists every
 * contact sorted by name. For each row, getView fills a ContactListSpinner whose first choice is a
 * placeholder, followed by that contact's numbers and addresses. Each spinner reports to
 * onItemSelected, which records or clears the row's pick in mContactSelections, keyed by list
 * position. exitPicker returns that map under "contactinfo" with RESULT_OK, either from the done
 * button or right after the first pick when acceptMultiple is false.
 */
package com.syvino.android.sororitylife;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Android Activity for Contact Picker
 * 
 */
public class ContactPicker extends Activity 
      implements AdapterView.OnItemSelectedListener {

    private Button mDoneButton;        
    private ListAdapter mAdapter;
    /**
     * Picks keyed by the row's adapter position; each value maps firstName, lastName, phoneNum and
     * emailAddr, with exactly one of phoneNum and emailAddr non-empty.
     */
    private HashMap<Integer, HashMap<String,String>>mContactSelections;
    
    /**
     * Request flags from the intent extras; all stay false when the intent has no extras, so each
     * spinner then holds only the placeholder.
     */
    private boolean acceptMultiple;
    private boolean getPhone;
    private boolean getEmail;
    private boolean getName;

    /**
     * Returns RESULT_OK whether or not anything was picked, so the map may be empty; a HashMap is
     * Serializable, so it travels as a serializable extra.
     */
    public void exitPicker() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("contactinfo", mContactSelections);
        setResult(RESULT_OK, resultIntent);
        finish();        
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) { 
            acceptMultiple = extras.getBoolean("acceptMultiple");
            getPhone = extras.getBoolean("getPhone");
            getEmail = extras.getBoolean("getEmail");
            getName = extras.getBoolean("getName");
        }
        
        setContentView(R.layout.contactlist);
        
        setTitle(R.string.contact_picker_title);
        
        // Created before the adapter, because getView reads it to restore picks on rows that are
        // drawn again.
        mContactSelections = new HashMap<Integer, HashMap<String, String>>();
        
        mDoneButton = (Button) findViewById(R.id.closebutton);
        // With acceptMultiple true, this button ends the picker after any number of picks.
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exitPicker();
            }
        });
        
        // set up the contact list
        String[] columns = new String[] { 
            Contacts.People.NAME
        };
        int[] viewIds = new int[] { R.id.row_entry };
        // A null projection returns every column, so both _ID and NAME are available to getView;
        // rows are ordered by name ascending.
        Cursor c = getContentResolver()
            .query(Contacts.People.CONTENT_URI, null, null, null, Contacts.People.NAME + " ASC");
        
        // Hands the cursor's lifecycle to the activity, which deactivates, requeries and closes it
        // along with its own.
        startManagingCursor(c);
        
        mAdapter = new SimpleCursorAdapter(this, 
            R.layout.contactrow,
            c, columns, viewIds) {
           
           @Override
           public View getView(int position, View convertView,
               ViewGroup parent) {
               
               // CursorAdapter moves its cursor to this position before binding, so the
               // getCursor() reads below see this row's contact; NAME is bound into row_entry
               // here.
               View theView = super.getView(position, convertView, parent);
               
               // turn off the click on entire view, since the spinner is the 
               // real clickable for item selection and we shouldn't have to
               // rely on an obtuse spot on the row to access the spinner 
               theView.setClickable(false);
               
               // read the contact info from the cursor
               Cursor peopleCursor = this.getCursor();

               // A missing name becomes "", so the name split below never sees null.
               long personId = peopleCursor.getLong(peopleCursor.getColumnIndex(Contacts.People._ID));
               String fullName = peopleCursor.getString(peopleCursor.getColumnIndex(Contacts.People.NAME));
               if (fullName == null) {
                   fullName = "";
               }
               
               // The contact's _ID appended to the people URI; this is the base for its phones and
               // contact-methods subdirectories.
               Uri personUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, personId);
               
               // query to learn about the existence of phones, only when they are asked for; each row
               // closes its own cursors, since getView runs again on every scroll
               Uri phoneUri = Uri.withAppendedPath(personUri, Contacts.People.Phones.CONTENT_DIRECTORY);
               // Queried only when phones are wanted; it stays null otherwise, which the getPhone
               // check below relies on.
               Cursor phonesCursor = getPhone ? getContentResolver().query(phoneUri, null, null, null, Contacts.People.Phones.NUMBER + " ASC") : null;

               // query to learn about the existence of email addresses
               Uri cMethodsUri = Uri.withAppendedPath(personUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
               
               // Index 0 is always the placeholder: onItemSelected treats position 0 as no pick,
               // and the restore loop starts at 1.
               ArrayList<String> choices = new ArrayList<String>();
               choices.add(theView.getContext().getString(R.string.ui_contact_unselected_str));
               
               // go through each phone entry and add a choice for every
               // non-empty number
               if (getPhone) {
                   String pLabel;
                   // On an empty cursor, moveToFirst leaves it after the last row, so the loop
                   // body never runs.
                   phonesCursor.moveToFirst();
                   while (!phonesCursor.isAfterLast()) {

                       // Custom types show the user's LABEL text; TYPE_OTHER and any unlisted type
                       // both show as Other.
                       switch (phonesCursor.getInt(
                           phonesCursor.getColumnIndex(Contacts.People.Phones.TYPE))) {

                           case Contacts.People.Phones.TYPE_CUSTOM:
                               pLabel = phonesCursor.getString(
                                   phonesCursor.getColumnIndex(Contacts.People.Phones.LABEL));
                               break;
                               
                           case Contacts.People.Phones.TYPE_HOME:
                               pLabel = "Home";
                               break;
                              
                           case Contacts.People.Phones.TYPE_MOBILE:
                               pLabel = "Mobile";
                               break;
                               
                           case Contacts.People.Phones.TYPE_WORK:
                               pLabel = "Work";
                               break;
                               
                           case Contacts.People.Phones.TYPE_OTHER:
                               pLabel = "Other";
                               break;
                               
                           default:
                               pLabel = "Other";
                               break;
                       }

                       String pNumber = phonesCursor.getString(
                           phonesCursor.getColumnIndex(Contacts.People.Phones.NUMBER));

                       // Null or empty numbers get no choice, so every choice after the
                       // placeholder has a non-empty value after its colon.
                       if (pNumber != null && pNumber.length() > 0) {
                           choices.add(pLabel + ": " + pNumber);
                       }
                       
                       phonesCursor.moveToNext();
                   }
                   phonesCursor.close();
               }
               
               // go through each contactmethod and store any emails
               if (getEmail) {
                   // Contact methods include kinds other than email; only rows whose KIND is
                   // KIND_EMAIL become choices, and their DATA column holds the address.
                   Cursor cMethodsCursor = getContentResolver().query(cMethodsUri, null, null, null, Contacts.People.ContactMethods.NAME + " ASC");
                   String pLabel;
                   cMethodsCursor.moveToFirst();
                   while (!cMethodsCursor.isAfterLast()) {
                       if (Contacts.KIND_EMAIL == cMethodsCursor.getInt(cMethodsCursor.
                                    getColumnIndex(Contacts.People.ContactMethods.KIND))) {

                           switch (cMethodsCursor.getInt(
                               cMethodsCursor.getColumnIndex(Contacts.People.ContactMethods.TYPE))) {

                               case Contacts.ContactMethodsColumns.TYPE_CUSTOM:
                                   pLabel = cMethodsCursor.getString(
                                       cMethodsCursor.getColumnIndex(Contacts.People.ContactMethods.LABEL));
                                   break;
                                   
                               case Contacts.ContactMethodsColumns.TYPE_HOME:
                                   pLabel = "Home";
                                   break;
                                   
                               case Contacts.ContactMethodsColumns.TYPE_WORK:
                                   pLabel = "Work";
                                   break;
                                   
                               case Contacts.ContactMethodsColumns.TYPE_OTHER:
                                   pLabel = "Other";
                                   break;
                                   
                               default:
                                   pLabel = "Other";
                                   break;
                           }
    
                           String pEmail = cMethodsCursor.getString(
                               cMethodsCursor.getColumnIndex(Contacts.People.ContactMethods.DATA));
    
                           if (pEmail != null && pEmail.length() > 0) {
                               choices.add(pLabel + ": " + pEmail);
                           }
                       }
                       
                       cMethodsCursor.moveToNext();
                   }
                   cMethodsCursor.close();
               }
               
               //Get the spinner in the "real" list view
               ContactListSpinner spinner = (ContactListSpinner)theView.findViewById(R.id.contactspinner); 
               // A new adapter on each call, because the choices are rebuilt from fresh queries
               // every time the row is drawn.
               ArrayAdapter<String> adapter = new ArrayAdapter<String>(parent.getContext(), 
                                                            android.R.layout.simple_spinner_item, 
                                                            choices);
               spinner.setAdapter(adapter);

               // attach a selection listener to the spinner
               spinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener)parent.getContext());
               // The listener receives only the spinner, so the row position and split name are
               // stored on it for onItemSelected to read.
               spinner.adapterPosition = position;
               
               // Splits at the last space: "Anna Lee Gray" gives firstName "Anna Lee" and lastName
               // "Gray"; a name with no space, such as "Anna", goes wholly to firstName with
               // lastName "".
               int lastSpacePos = fullName.lastIndexOf(' ');
               if (lastSpacePos == -1) {
                   spinner.firstName = fullName;
                   spinner.lastName = "";
               } else {
                   spinner.firstName = fullName.substring(0, lastSpacePos);
                   spinner.lastName = fullName.substring(lastSpacePos + 1);
               }
               
               // a rebuilt row shows the choice already stored for it, so that the new adapter's
               // first selection does not clear it
               HashMap<String, String> stored = mContactSelections.get(position);
               if (stored != null) {
                   // One of phoneNum and emailAddr is always "", so the concatenation is the
                   // stored destination; the choice ending in ": " plus that value is selected
                   // without animation.
                   String destination = stored.get("phoneNum") + stored.get("emailAddr");
                   for (int i = 1; i < choices.size(); i++) {
                       if (choices.get(i).endsWith(": " + destination)) {
                           spinner.setSelection(i, false);
                           break;
                       }
                   }
               }

               return theView;

           }
        };
        
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mAdapter);
        
    }    
    
    /**
     * Shared by every row's spinner; it also fires for position 0 when a spinner first receives
     * its adapter.
     */
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // figure out which list item this spinner is connected to so we can deal with it
        int whichItem = ((ContactListSpinner)parent).adapterPosition;
        
        // clear any info we already have about this contact item, since we may have had a 
        // different phone # or not selected one?
        if (mContactSelections.containsKey(whichItem)) {
            mContactSelections.remove(whichItem);
        }
        
        // Position 0 is the placeholder, so the row's pick stays removed and the picker stays
        // open.
        if (position != 0) {
            // grab the selected item from the spinner
            String selectedString = ((TextView)v).getText().toString();
            // The choice text is "label: value", and the value starts two characters after the
            // first colon, so "Mobile: 5550100" yields "5550100".
            String theDestination = selectedString.substring(
                                        selectedString.indexOf(":") + 2);
            
            HashMap<String, String> contactInfo = new HashMap<String, String>();
            if (getName) {
                contactInfo.put("firstName", ((ContactListSpinner)parent).firstName);
                contactInfo.put("lastName", ((ContactListSpinner)parent).lastName);
            } else {
                contactInfo.put("firstName", "");
                contactInfo.put("lastName", "");
            }
            // A value containing @ is stored as an email, and anything else as a phone number.
            if (theDestination.indexOf("@") == -1) {
                contactInfo.put("phoneNum", theDestination);
                contactInfo.put("emailAddr", "");
            } else {
                contactInfo.put("phoneNum", "");
                contactInfo.put("emailAddr", theDestination);
            }
            mContactSelections.put(whichItem, contactInfo);
            
            // In single-pick mode, the first real pick ends the picker at once.
            if (!acceptMultiple) {
                exitPicker();
            }
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // just wait for selection
    }
}
