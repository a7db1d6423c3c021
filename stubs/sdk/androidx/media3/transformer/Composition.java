/*
 * Stand-in for media3-transformer's androidx.media3.transformer.Composition (not served): the
 * items of one export, handed back to Transformer.Listener.
 */
package androidx.media3.transformer;

import java.util.Collections;
import java.util.List;

public final class Composition {
    public final List<EditedMediaItem> items;

    Composition(EditedMediaItem item) {
        this.items = Collections.singletonList(item);
    }
}
