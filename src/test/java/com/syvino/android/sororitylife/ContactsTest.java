/*
 * Checks the contact picker end to end. The page's getContacts bridge call starts ContactPicker
 * for a result, a fake contacts provider supplies two people, and each list row holds a spinner of
 * that person's phones and contact methods. The picks return to the page as a JSON array passed to
 * SHELL.CMDQUEUE.nativeCallback. The provider records which per-person tables were queried and
 * every cursor it handed out, so a test can check which queries ran and that each cursor was
 * closed. setUp registers the provider before the launcher starts and clears both static lists, so
 * they do not carry over between tests.
 */
package com.syvino.android.sororitylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Contacts;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * The device's contacts: Ann Lee with a mobile phone and an email, Bob with a work phone. Keeps
	 * each cursor it gives for a person's phones or contact methods.
	 */
	public static class DeviceContacts extends ReadOnlyProvider {
		/**
		 * Last path segment of each per-person query, such as phones; static so a test can read it
		 * after the picker has run.
		 */
		static final java.util.List<String> asked = new java.util.ArrayList<String>();
		/**
		 * Every per-person cursor returned, kept so the scroll test can assert that each one was
		 * closed.
		 */
		static final java.util.List<Cursor> given = new java.util.ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			java.util.List<String> path = uri.getPathSegments();
			// A single segment is the people list; longer paths are people/<id>/<table>, with the
			// id in segment 1 and the table in segment 2.
			if (path.size() == 1) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "name" });
				c.addRow(new Object[] { 1, "Ann Lee" });
				c.addRow(new Object[] { 2, "Bob" });
				return c;
			}
			// Id 1 is Ann Lee; any other id gets Bob's rows.
			boolean ann = path.get(1).equals("1");
			asked.add(path.get(2));
			if (path.get(2).equals("phones")) {
				MatrixCursor c = new MatrixCursor(new String[] { "type", "label", "number" });
				c.addRow(ann ? new Object[] { Contacts.People.Phones.TYPE_MOBILE, null, "555-1" }
						: new Object[] { Contacts.People.Phones.TYPE_WORK, null, "555-2" });
				given.add(c);
				return c;
			}
			// Any table other than phones is answered as contact methods: Ann has one home email
			// and Bob none, so his cursor is empty.
			MatrixCursor c = new MatrixCursor(new String[] { "kind", "type", "label", "data" });
			if (ann) {
				c.addRow(new Object[] { Contacts.KIND_EMAIL, Contacts.ContactMethodsColumns.TYPE_HOME, null, "ann@example.org" });
			}
			given.add(c);
			return c;
		}
	}

	JSShell shell;
	JSShell.Bridge page;

	@Before
	public void setUp() {
		// Registered under the contacts authority before Launch.shell(), so ContactPicker's
		// queries reach this provider.
		Robolectric.setupContentProvider(DeviceContacts.class, "contacts");
		DeviceContacts.asked.clear();
		DeviceContacts.given.clear();
		shell = Launch.shell();
		page = Launch.bridge(shell);
	}

	ContactPicker openPicker(ShadowActivity.IntentForResult request) {
		ContactPicker picker = Robolectric.buildActivity(ContactPicker.class, request.intent).setup().get();
		// Runs what the picker posted to the main thread, so the list rows and their spinners
		// exist before spinner() looks them up.
		shadowOf(Looper.getMainLooper()).idle();
		return picker;
	}

	ContactListSpinner spinner(ContactPicker picker, int row) {
		ListView list = picker.findViewById(R.id.list);
		// row is a child index of the ListView, so it counts only the rows currently laid out.
		return list.getChildAt(row).findViewById(R.id.contactspinner);
	}

	void pick(ContactListSpinner spinner, int choice) {
		// false skips the selection animation, and idling the looper lets the selection listener
		// run.
		spinner.setSelection(choice, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void returnResult(ContactPicker picker, ShadowActivity.IntentForResult request) {
		assertTrue(picker.isFinishing());
		shadowOf(shell).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void aPickedPhoneReturnsToThePage() {
		// An empty return means the request was accepted and the picker started; the picks arrive
		// later through a javascript: URL.
		assertEquals("", page.getContacts(false, "[\"name\",\"phone\",\"email\"]"));
		ShadowActivity.IntentForResult request = shadowOf(shell).getNextStartedActivityForResult();
		assertEquals(contacts.CONTACT_PICK_REQUEST, request.requestCode);
		ContactPicker picker = openPicker(request);
		ContactListSpinner ann = spinner(picker, 0);
		assertEquals("Ann Lee", ((TextView) ((ListView) picker.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.row_entry)).getText().toString());
		SpinnerAdapter choices = ann.getAdapter();
		// Choice 0 is (none), followed by one entry per phone and per contact method, each
		// labelled by its type: here 1 + 1 phone + 1 email = 3.
		assertEquals(3, choices.getCount());
		assertEquals("(none)", choices.getItem(0));
		assertEquals("Mobile: 555-1", choices.getItem(1));
		assertEquals("Home: ann@example.org", choices.getItem(2));
		pick(ann, 1);
		// Without acceptMultiple a single pick finishes the picker at once.
		returnResult(picker, request);
		// Ann Lee is split at the space into first and last name; emailAddr is empty because only
		// the phone was picked.
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('[{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"phoneNum\":\"555-1\",\"emailAddr\":\"\"}]',null)",
				Launch.lastUrl(shell));
	}

	@Test
	public void severalPicksWithAcceptMultipleAndOnlyTheFieldsAsked() {
		// Only email and phone are asked for, so the names in the result come back blank.
		assertEquals("", page.getContacts(true, "[\"email\",\"phone\"]"));
		ShadowActivity.IntentForResult request = shadowOf(shell).getNextStartedActivityForResult();
		ContactPicker picker = openPicker(request);
		pick(spinner(picker, 0), 2);
		pick(spinner(picker, 1), 1);
		// With acceptMultiple a pick leaves the picker open; the close button finishes it.
		assertFalse(picker.isFinishing());
		picker.findViewById(R.id.closebutton).performClick();
		returnResult(picker, request);
		// Each picked row gives one object: Ann's choice 2 is her email, and Bob's choice 1 is his
		// work phone.
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('[{\"firstName\":\"\",\"lastName\":\"\",\"phoneNum\":\"\",\"emailAddr\":\"ann@example.org\"},"
				+ "{\"firstName\":\"\",\"lastName\":\"\",\"phoneNum\":\"555-2\",\"emailAddr\":\"\"}]',null)", Launch.lastUrl(shell));
	}

	@Test
	public void rowsRebuiltByAScrollKeepTheirPicksAndOpenNoCursorsThatStay() {
		assertEquals("", page.getContacts(true, "[\"email\"]"));
		ShadowActivity.IntentForResult request = shadowOf(shell).getNextStartedActivityForResult();
		ContactPicker picker = openPicker(request);
		pick(spinner(picker, 0), 1);
		ListView list = picker.findViewById(R.id.list);
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		// The rebuilt spinner still shows the pick made before the rebind.
		assertEquals(1, spinner(picker, 0).getSelectedItemPosition());
		for (Cursor c : DeviceContacts.given) {
			assertTrue(c.isClosed());
		}
		// Only email was asked for, so the phones table is never queried.
		assertFalse(DeviceContacts.asked.contains("phones"));
		picker.findViewById(R.id.closebutton).performClick();
		returnResult(picker, request);
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('[{\"firstName\":\"\",\"lastName\":\"\",\"phoneNum\":\"\",\"emailAddr\":\"ann@example.org\"}]',null)",
				Launch.lastUrl(shell));
	}

	@Test
	public void unparseableFieldsAreAnError() {
		// Malformed JSON returns the error text at once and starts no activity.
		assertEquals("unable to parse contact types", page.getContacts(false, "[phone"));
		assertEquals(null, shadowOf(shell).getNextStartedActivityForResult());
		assertEquals("", page.getUserInfo());
	}
}
