/*
 * Reads every phone row from the contacts provider on a background thread and folds the rows into
 * one Contact per contact id. A LinkedHashMap keyed by CONTACT_ID merges the rows, the merged list
 * is sorted by name without regard to case, and MainActivity's loading flag is cleared on the main
 * thread. setContext has to run before execute, because the international check in doInBackground
 * reads the static context.
 */
package com.tornezo.tornezo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Loads the phone's contacts with their numbers. The context set with setContext is used to tell
 * international numbers.
 */
public class ReloadContactsHelper {

	private static Context context;

	public static void setContext(Context ctx) {
		context = ctx;
	}

	/**
	 * One Contact per contact with all its numbers, sorted by name. Rows with no name or number
	 * are skipped. When loading ends MainActivity.isUpdatingContacts is cleared.
	 */
	public static class ReloadContacts extends AsyncTask<ContentResolver, Void, List<Contact>> {

		@Override
		protected List<Contact> doInBackground(ContentResolver... resolvers) {
			// Keyed by contact id, so a contact with three numbers becomes one entry holding three
			// phones.
			LinkedHashMap<String, Contact> contacts = new LinkedHashMap<String, Contact>();
			Cursor c = resolvers[0].query(Phone.CONTENT_URI,
					new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
			while (c.moveToNext()) {
				String id = c.getString(0);
				String name = c.getString(1);
				String number = c.getString(2);
				// Dropped before merging, which also keeps null names out of the comparator below.
				if (name == null || name.length() == 0 || number == null || number.length() == 0)
					continue;
				Contact contact = contacts.get(id);
				if (contact == null) {
					contact = new Contact();
					contact.setId(id);
					contact.setName(name);
					contact.setListPhones(new ArrayList<String>());
					contacts.put(id, contact);
				}
				contact.getListPhones().add(number);
				// One international number is enough, and a later local number never clears the
				// flag.
				if (SystemHelper.isInternationalNumber(context, number))
					contact.setInternational(true);
			}
			c.close();

			List<Contact> result = new ArrayList<Contact>(contacts.values());
			Collections.sort(result, new Comparator<Contact>() {
				@Override
				public int compare(Contact a, Contact b) {
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			return result;
		}

		@Override
		protected void onPostExecute(List<Contact> result) {
			// Runs on the main thread once doInBackground returns, so the flag is cleared only
			// after the whole list is built.
			MainActivity.isUpdatingContacts = false;
		}
	}
}
