package android.support.v7.a;

import android.app.Activity;
import android.app.Fragment;
import android.widget.Toolbar;

/**
 * Stand-in for the support library's AppCompatActivity, under the shrunk name the app calls: the
 * base of every screen, handed on to the framework's Activity.
 */
public class f extends Activity {

    /** Makes the toolbar the action bar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The fragment lookup of this screen. */
    public Fragments f() {
        return new Fragments();
    }

    /** Finds the fragments that the layout holds. */
    public class Fragments {
        /** The fragment with that id. */
        public Fragment a(int id) {
            return getFragmentManager().findFragmentById(id);
        }
    }
}
