package unnamed;

/** Keeps the popup that waits for an answer; GameScreen updates it each frame. */
public final class PopupManager {

    private static HttpPopup popup;

    public static void show(HttpPopup newPopup) {
        // Only one popup is kept; a new one replaces any waiting one.
        popup = newPopup;
    }

    public static void update() {
        // true from update() means the popup is finished and is dropped.
        if (popup != null && popup.update()) {
            popup = null;
        }
    }
}
