package app.buffer;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity: it shows PanelController, the screen of the app.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new PanelController()).commit();
        }
    }
}
