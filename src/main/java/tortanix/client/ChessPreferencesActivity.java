package tortanix.client;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the settings that ChessGameSettings reads, and the player's name. They are kept in the
 * default shared preferences, where open boards see each change.
 */
public class ChessPreferencesActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
