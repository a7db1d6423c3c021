/*
 * Stand-in for media3-effect's androidx.media3.effect.Presentation (not served). Called members only:
 * createForHeight. It carries the target height that the Transformer stand-in scales to.
 */
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Presentation implements Effect {
    public final int height;

    private Presentation(int height) {
        this.height = height;
    }

    public static Presentation createForHeight(int height) {
        return new Presentation(height);
    }
}
