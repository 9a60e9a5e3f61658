/*
 * Drives the start screen under Robolectric. Clicking the info button and then the preferences
 * button must each start the matching activity, and the info page must mention tactics. Edits made
 * on the preferences screen must then show up in the settings that a board view reads. Each
 * captured intent is passed back into buildActivity, so each target screen is set up from the
 * intent that launched it.
 */
package tortanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void startScreenOpensInfoAndPreferences() {
        StartGameActivity start = Robolectric.buildActivity(StartGameActivity.class).setup().get();
        start.findViewById(R.id.btnInfo).performClick();
        // getNextStartedActivity takes the intent queued by the click off the queue, so the later
        // call for the preferences button sees only its own intent.
        Intent info = shadowOf(start).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        InfoActivity infoActivity = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        TextView text = infoActivity.findViewById(R.id.fieldInfoPageText);
        assertTrue(text.getText().toString().contains("tactics"));

        start.findViewById(R.id.btnPreferences).performClick();
        Intent preferences = shadowOf(start).getNextStartedActivity();
        assertEquals(ChessPreferencesActivity.class.getName(), preferences.getComponent().getClassName());
        ChessPreferencesActivity preferencesActivity =
                Robolectric.buildActivity(ChessPreferencesActivity.class, preferences).setup().get();

        // A change on the preferences screen reaches the settings of an open board.
        ChessGameSettings settings = new ChessboardView(start).getSettings();
        // The checkbox starts out checked, and the same settings object is read again after the
        // change without building a new board, so the new value has to reach it while the board is
        // open.
        assertTrue(settings.isShowLegalMoves());
        ((CheckBoxPreference) preferencesActivity.findPreference("showLegalMoves")).setChecked(false);
        assertFalse(settings.isShowLegalMoves());
        ((ListPreference) preferencesActivity.findPreference("tactics_level")).setValue("Hard");
        assertEquals(ChessGameSettings.TacticsLevel.HARD, settings.getTacticsLevel());
    }
}
