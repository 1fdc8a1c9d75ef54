// Stand-in for the phone maker's UI extension, which no registry serves: a Canvas that takes the
// whole screen. The soft keys reach keyPressed as -6 (left) and -7 (right), as MicroEmulator sends
// them.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
