package mobi.cybelia.android.smartcontacts.app;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import unnamed.BaseView;

/**
 * Base of the app's screens.
 */
public abstract class BaseControllerActivity extends AppCompatActivity implements BaseView {

    /**
     * Runs the action on every change of the support fragment manager's back stack.
     */
    public void setOnBackStackChangedAction(final Runnable action) {
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                action.run();
            }
        });
    }

    @Override
    public boolean isCallScreen() {
        return false;
    }
}
