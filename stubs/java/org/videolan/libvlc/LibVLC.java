// Stand-in for LibVLC's LibVLC: the library instance players and media are made from; loads no native code.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {

    private boolean released;

    public LibVLC(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
    }

    public void release() {
        released = true;
    }

    boolean isReleased() {
        return released;
    }
}
