package unnamed;

/** A map object (kind 1), drawn as the icon modelId, that the player uses by standing on it. */
public final class InteractiveUnit extends Companion {
    private long readyTime;

    public InteractiveUnit() {
        kind = 1;
    }

    public boolean isAvailable() {
        // Uses the frame clock, so availability changes only when currentTime advances.
        return BaseCanvas.currentTime >= readyTime;
    }

    /** Used: not again for 3 s, while the server answers. */
    public void activate() {
        // isAvailable stays false until 3000 ms after this call.
        readyTime = BaseCanvas.currentTime + 3000;
    }
}
