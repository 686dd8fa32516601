package mobi.cybelia.android.smartcontacts.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import mobi.cybelia.android.smartcontacts.pro.R;

import unnamed.BaseView;

/**
 * The launcher screen. Until setup is complete it hands over to PermissionsActivity.
 */
public class MainActivity extends BaseControllerActivity implements BaseView {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PermissionsActivity.hasAllPermissions()) {
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
    }

    @Override
    public void onViewAttached(RecyclerView.ViewHolder holder, RecyclerView parent) {

    }
}
