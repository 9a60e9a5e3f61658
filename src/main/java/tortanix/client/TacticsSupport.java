package tortanix.client;

/**
 * Interface for Tactics Activities to react on the tactics level change.
 */
public interface TacticsSupport
{

    /**
     * Refresh the user interface because the level has been changed.
     */
    void onTacticsLevelChanged();
}
