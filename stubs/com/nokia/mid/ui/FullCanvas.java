// Stand-in for the Nokia UI API, written for this project (no registry serves the device API):
// only what the game calls, built on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that takes the whole screen, with no soft key labels. */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
