package killswitch;

/**
 * The kill switch's on/off state. BlackholeService turns it off when the user stops it.
 */
public class KillSwitchState {
    private static boolean mEnabled = false;

    public static void disable() {
        mEnabled = false;
    }
}
