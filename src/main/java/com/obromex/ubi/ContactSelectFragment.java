/*
 * Lists the device's contacts in a RecyclerView and, when a row is tapped, gathers that contact's
 * emails, mobile numbers and structured name and hands the filled Contact to the hosting activity.
 * Once the activity is created the fragment starts a CursorLoader over the contacts Data table.
 * onLoadFinished folds the many data rows into one Contact each and builds a ContactsAdapter over
 * them. The adapter binds names, decodes photos on a background thread and stores them in
 * photoCache, keyed by contact id, which outlives each adapter because the fragment is retained. A
 * row click runs loadContactDetails, which queries three more tables on the calling thread, calls
 * the callback set in onAttach and pops the back stack.
 */
package com.obromex.ubi;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.selective.drive.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ContactSelectFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    public static final String TAG = ContactSelectFragment.class.getSimpleName();
    /**
     * Built from TAG, so it reads "ContactSelectFragment.callback_tag".
     */
    public static final String CALLBACK_TAG = TAG + ".callback_tag";

    public static ContactSelectFragment newInstance() {
        return new ContactSelectFragment();
    }

    /**
     * onLoadFinished reads these columns by position, so the order matters: 0 is the contact id, 1
     * the display name and 2 the photo URI.
     */
    private static final String[] CONTACT_PROJECTION = new String[]{
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.PHOTO_URI};

    /**
     * Assigned by ButterKnife in onCreateView; it is null before then.
     */
    @BindView(R.id.contact_list)
    RecyclerView mContactsList;
    /**
     * Replaced by a new ContactsAdapter on each finished load.
     */
    private RecyclerView.Adapter<ContactViewHolder> adapter;

    /**
     * Shared by every adapter this fragment creates. An entry is added only when a background
     * decode returns a non-null bitmap, so a failed load is tried again on the next bind.
     */
    private final Map<String, Bitmap> photoCache = new HashMap<>();

    public interface ContactSelectCallback {
        void onContactSelected(Contact contact);
    }

    /**
     * Set in onAttach, and invoked only at the end of loadContactDetails.
     */
    private ContactSelectCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not recreated on configuration changes, so photoCache keeps its
        // bitmaps across rotations.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check runs at attach time rather than when a contact is picked. A host that lacks
        // the interface therefore fails at once, with a message that names its class.
        if (context instanceof ContactSelectCallback) {
            callback = (ContactSelectCallback) context;
        } else {
            throw new ClassCastException(context.getClass().getSimpleName()
                    + " must implement ContactSelectCallback ");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_contacts_list, container, false);
        ButterKnife.bind(this, rootView);
        // The RecyclerView lays out no rows until it has a layout manager, so this is set before
        // any adapter arrives.
        mContactsList.setLayoutManager(new LinearLayoutManager(getContext()));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader uses id 0 and no arguments. initLoader reuses an existing loader with the
        // same id, so a recreated view can receive the cached cursor again in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selection, arguments and sort order are all null, so every Data row comes back: one per
        // data item per contact, in no set order. Deduplication and sorting happen in
        // onLoadFinished.
        return new CursorLoader(getActivity(),
                ContactsContract.Data.CONTENT_URI,
                CONTACT_PROJECTION,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The set is ordered by compareTo, which compares lowercased display names and then
        // contact ids, so only rows of the same contact collapse to one entry.
        // Data rows repeat per contact, so this removes those repeats.
        Set<Contact> contactSet = new TreeSet<>();
        // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop is skipped
        // and the adapter gets an empty list.
        for (data.moveToFirst(); !data.isAfterLast(); data.moveToNext()) {
            Contact contact = new Contact(data.getString(0), data.getString(1));
            // TextUtils.isEmpty treats null and "" alike. Contacts without a photo keep photoUri
            // null, and bindContact shows the placeholder for them.
            if (!TextUtils.isEmpty(data.getString(2))) {
                contact.photoUri = Uri.parse(data.getString(2));
            }

            contactSet.add(contact);
        }
        // The list keeps the set's order, which ignores case. For example, "alice" sorts before
        // "Bob" because "alice" is compared with "bob".
        adapter = new ContactsAdapter(getActivity(), new ArrayList<>(contactSet));
        mContactsList.setAdapter(adapter);
      
        // The cursor passed here is owned by the loader, which closes it; it is not closed here.
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Fills the given Contact with three queries run one after another: every email address (the
     * DATA1 column of Email rows), only the mobile-type phone numbers, and the given and family
     * names. Only after all three does it pass the contact to the callback and close this
     * fragment.
     */
    private void loadContactDetails(Contact contact) {

        Cursor emailCursor = getActivity().getContentResolver().query(
                Email.CONTENT_URI,
                null,
                Email.CONTACT_ID + "= ?",
                new String[]{contact.getContactId()}, null);
        assert emailCursor != null;
        // Each Email row adds one address to the list; an empty cursor leaves the list unchanged.
        for (emailCursor.moveToFirst(); !emailCursor.isAfterLast(); emailCursor.moveToNext()) {
            contact.getEmails().add(emailCursor.getString(emailCursor.getColumnIndex(Email.DATA1)));
        }
        if (!emailCursor.isClosed()) {
            emailCursor.close();
        }
        // TYPE_MOBILE is passed as a string argument, so home, work and other numbers are
        // excluded.
        Cursor phonesCursor = getActivity().getContentResolver().query(
                Phone.CONTENT_URI,
                null,
                Phone.CONTACT_ID + "= ? AND " + Phone.TYPE + " = ?",
                new String[]{contact.getContactId(), String.valueOf(Phone.TYPE_MOBILE)}, null);
        assert phonesCursor != null;
        for (phonesCursor.moveToFirst(); !phonesCursor.isAfterLast(); phonesCursor.moveToNext()) {
            contact.getPhones().add(phonesCursor.getString(phonesCursor.getColumnIndex(Phone.NUMBER)));
        }
        if (!phonesCursor.isClosed()) {
            phonesCursor.close();
        }
        // The MIME type is written into the selection as a quoted literal, while the contact id is
        // bound as an argument. Together they select only the structured-name rows of this
        // contact.
        Cursor names = getActivity().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                null,
                StructuredName.MIMETYPE + " = '" + StructuredName.CONTENT_ITEM_TYPE + "' AND " +
                StructuredName.CONTACT_ID + " = ?",
                new String[]{contact.getContactId()}, null);
        assert names != null;
        // If several name rows match, the last one read wins. If none match, firstName and
        // lastName stay null.
        for (names.moveToFirst(); !names.isAfterLast(); names.moveToNext()) {
            contact.firstName = names.getString(names.getColumnIndex(StructuredName.GIVEN_NAME));
            contact.lastName = names.getString(names.getColumnIndex(StructuredName.FAMILY_NAME));
        }
        if (!names.isClosed()) {
            names.close();
        }
        // The host receives the contact while this fragment is still attached. The fragment then
        // removes itself from the back stack.
        callback.onContactSelected(contact);
        getFragmentManager().popBackStack();
    }

    /**
     * Looks up the three child views once per inflated row, so binding does not search the view
     * tree again.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final View selectView;
        final CircleImageView imageView;

        ContactViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.contact_name);
            selectView = itemView.findViewById(R.id.contact_select);
            imageView = (CircleImageView) itemView.findViewById(R.id.contact_image);
        }
    }

    /**
     * Equality uses the contact id while ordering uses the display name and then the contact id,
     * so contacts that share a name stay distinct in the TreeSet above.
     */
    public class Contact implements Comparable {

        /**
         * The single key for equality, for tie-breaks in ordering and for photoCache lookups.
         */
        private final String contactId;
        private final String displayName;
        /**
         * Set only by loadContactDetails, so it stays null for contacts that were never tapped.
         */
        private String firstName;
        private String lastName;
        /**
         * The getters return these lists directly, and loadContactDetails appends to them.
         */
        private final List<String> phones = new ArrayList<>();
        private final List<String> emails = new ArrayList<>();
        private Uri photoUri;

        @Override
        public int compareTo(Object another) {
            // Two contacts both named "Ann" with ids "12" and "7" are ordered by comparing the ids
            // as strings. "12" therefore sorts before "7".
            int byName = compareDisplayNames((Contact) another);
            return byName != 0 ? byName : getContactId().compareTo(((Contact) another).getContactId());
        }

        Contact(String contactId, String displayName) {
            this.contactId = contactId;
            this.displayName = displayName;
        }

        public int compareDisplayNames(Contact another) {
            // A null display name is treated as "", so nameless contacts sort before all named
            // ones.
            String name1 = getDisplayName() != null ? getDisplayName() : "";
            String name2 = another.getDisplayName() != null ? another.getDisplayName() : "";
            return name1.toLowerCase().compareTo(name2.toLowerCase());
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof Contact) {
                Contact another = (Contact) object;
                // Only the id decides equality; names, phones, emails and the photo are ignored.
                return getContactId().equals(another.getContactId());
            }
            return false;
        }

        public String getContactId() {
            return contactId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public List<String> getPhones() {
            return phones;
        }

        public List<String> getEmails() {
            return emails;
        }

        public Uri getPhotoUri() {
            return photoUri;
        }
    }

    /**
     * Shows each contact from the sorted, deduplicated list as a row with its display name and
     * either a photo or a placeholder. It reads and fills the fragment's photoCache.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<ContactViewHolder> {

        final Context context;
        final List<Contact> contacts;
        final LayoutInflater inflater;

        ContactsAdapter(Context context, List<Contact> contacts) {
            this.context = context;
            // The inflater comes from the context given at construction, which onLoadFinished
            // passes as the activity.
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.contacts = contacts;
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        public void bindContact(final ContactViewHolder contactViewHolder, int position) {
            final Contact contact = contacts.get(position);
            // The click listener sits on the name view's parent, so a tap anywhere in that
            // container loads details for the contact bound at this moment.
            contactViewHolder.nameView.setText(contact.getDisplayName());
            ((View) contactViewHolder.nameView.getParent()).setOnClickListener(v -> loadContactDetails(contact));

            if (contact.getPhotoUri() != null) {
                // On a cache hit the stored bitmap is shown at once. On a miss the placeholder is
                // shown while a task loads the photo.
                if (photoCache.containsKey(contact.getContactId())) {
                    contactViewHolder.imageView.setImageBitmap(photoCache.get(contact.getContactId()));
                } else {
                    contactViewHolder.imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.person_placeholder));
                    // doInBackground runs on a worker thread. onPostExecute runs on the main
                    // thread and writes to the holder captured in this bind.
                    new AsyncTask<Uri, Void, Bitmap>() {

                        @Override
                        protected Bitmap doInBackground(Uri... params) {
                            return loadBitmap(params);
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            setAvatar(result);
                        }

                        protected Bitmap loadBitmap(Uri... params) {
                            Bitmap bitmap = null;
                            try {
                                // getBitmap reads the full image through the content resolver
                                // before compressBitmap re-encodes it. An IOException is printed
                                // and leaves the result null.
                                bitmap = compressBitmap(MediaStore.Images.Media.getBitmap(context.getContentResolver(), params[0]));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return bitmap;
                        }

                        protected void setAvatar(Bitmap bitmap) {
                            // A null bitmap leaves the placeholder in place and nothing is cached.
                            if (bitmap != null) {
                                photoCache.put(contact.getContactId(), bitmap);
                                contactViewHolder.imageView.setImageBitmap(bitmap);
                            }
                        }
                    }.execute(contact.getPhotoUri());
                }
            } else {
                // Rows without a photo URI always show the placeholder, replacing any image left
                // over from a recycled row.
                contactViewHolder.imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.person_placeholder));
            }
        }

        // Re-encodes the photo as a JPEG at quality 60 to shrink it
        private Bitmap compressBitmap(Bitmap input) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The returned bitmap is decoded from the JPEG bytes, so it has the same pixel
            // dimensions but carries JPEG artifacts.
            input.compress(Bitmap.CompressFormat.JPEG, 60, stream);
            byte[] byteArray = stream.toByteArray();
            return BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createContactViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            bindContact(holder, position);
        }

        public ContactViewHolder createContactViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row to itself.
            return new ContactViewHolder(inflater.inflate(R.layout.list_contact_item, parent, false));
        }
    }
}
