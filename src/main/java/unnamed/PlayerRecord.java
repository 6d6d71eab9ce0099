package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** Another player on the map (kind 0). */
public final class PlayerRecord extends Companion {
    /** The common fields, then team, profession and gender. */
    public void load(DataInputStream in) throws IOException {
        // The three bytes follow the common fields in the stream, so this call must come first.
        super.load(in);
        team = in.readByte();
        profession = in.readByte();
        gender = in.readByte();
    }
}
