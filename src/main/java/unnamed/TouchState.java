package unnamed;

/** Whether the screen is being touched in the game view; GameScreen copies it each frame. */
public final class TouchState {

    /**
     * Static: one flag for the whole game, not one per touch point.
     */
    public static boolean pressed;
}
