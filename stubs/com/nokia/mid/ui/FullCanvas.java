// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves:
// a canvas that switches full-screen mode on.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      setFullScreenMode(true);
   }
}
