/*
 * Binds the rows of a contacts cursor model to list rows that show the name column. The fragment
 * hands in each new model through swap; each row moves that one cursor to its position and reads
 * the name there.
 */
package mobi.cybelia.android.smartcontacts.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mobi.cybelia.android.smartcontacts.R;
import mobi.cybelia.android.smartcontacts.fragments.ContactsFragment;

/**
 * A row a contact, showing its name.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.Holder> {

    public static class Holder extends RecyclerView.ViewHolder {

        final TextView name;

        public Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
        }
    }

    private final LayoutInflater inflater;

    /**
     * Null before the first load and after a reset; getItemCount then reports 0.
     */
    private ContactsFragment.ContactsModel model;

    public ContactsAdapter(Context context, ContactsFragment.ContactsModel model) {
        this.inflater = LayoutInflater.from(context);
        this.model = model;
    }

    public void swap(ContactsFragment.ContactsModel model) {
        this.model = model;
        // The whole cursor is replaced, so every row is redrawn.
        notifyDataSetChanged();
    }

    /**
     * The model placed on the row at the position.
     */
    public ContactsFragment.ContactsModel getModelByPosition(int position) {
        // Moves the one shared cursor, so every position returns the same object; read its values
        // before asking for another position.
        model.moveToPosition(position);
        return model;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.adapter_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Column n is the contact's name in the InternalContact table.
        holder.name.setText(getModelByPosition(position).getString("n"));
    }

    @Override
    public int getItemCount() {
        return model == null ? 0 : model.getCount();
    }
}
