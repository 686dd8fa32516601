/*
 * Launcher screen. It sends the user to PermissionsActivity and closes itself until every
 * permission is granted; otherwise it shows activity_main with a ContactsFragment. As an
 * IFloatHeader it adds scroll listeners to lists that ask for them.
 */
package mobi.cybelia.android.smartcontacts.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import mobi.cybelia.android.smartcontacts.fragments.ContactsFragment;
import mobi.cybelia.android.smartcontacts.pro.R;
import mobi.cybelia.android.smartcontacts.responders.IFloatHeader;

import unnamed.BaseView;

/**
 * The launcher screen: the contact list. Until setup is complete it hands over to
 * PermissionsActivity.
 */
public class MainActivity extends BaseControllerActivity implements BaseView, IFloatHeader {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PermissionsActivity.hasAllPermissions()) {
            // Finishing stops Back from returning to an empty screen, and the return skips
            // setContentView.
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        // After recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new ContactsFragment()).commit();
        }
    }

    @Override
    public void attach(RecyclerView.OnScrollListener listener, RecyclerView recyclerView) {
        // Added rather than set, so any earlier scroll listeners on the list keep working.
        recyclerView.addOnScrollListener(listener);
    }

    @Override
    public void onViewAttached(RecyclerView.ViewHolder holder, RecyclerView parent) {

    }
}
