/* Stand-in for the Nokia UI class of the same name, which no registry serves: a full-screen Canvas. */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
