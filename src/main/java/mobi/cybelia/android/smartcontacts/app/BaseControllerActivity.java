/*
 * Base for the app's screens. It adds a helper that runs an action when the fragment back stack
 * shrinks, and reports screens as not call screens.
 */
package mobi.cybelia.android.smartcontacts.app;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import unnamed.BaseView;

/**
 * Base of the app's screens.
 */
public abstract class BaseControllerActivity extends AppCompatActivity implements BaseView {

    /**
     * Runs the action each time an entry leaves the support fragment manager's back stack.
     */
    public void setOnBackStackChangedAction(final Runnable action) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            // Starts from the depth at registration, so the first change is measured against that
            // depth.
            private int count = fragmentManager.getBackStackEntryCount();

            @Override
            public void onBackStackChanged() {
                int previous = count;
                count = fragmentManager.getBackStackEntryCount();
                // Only pops run the action: depth 2 to 1 runs it, 1 to 2 does not.
                if (count < previous) {
                    action.run();
                }
            }
        });
    }

    @Override
    public boolean isCallScreen() {
        // Subclasses that do not override this are not call screens.
        return false;
    }
}
