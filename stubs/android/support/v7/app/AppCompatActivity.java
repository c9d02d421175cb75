// Stand-in for the support library's AppCompatActivity: a platform Activity whose support fragment
// manager and action bar are the platform's own.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class AppCompatActivity extends Activity {
    /**
     * A new wrapper on each call, where AppCompatActivity keeps one manager.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
