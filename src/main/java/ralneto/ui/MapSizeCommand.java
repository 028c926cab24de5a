/*
 * A screen command that switches the map viewer between two images each time it runs, alternating
 * /mapam.png and /mapa.png.
 */
package ralneto.ui;

import javax.microedition.lcdui.Command;

import ralneto.calendar.CzechText;
import ralneto.timetable.ImageViewer;

public final class MapSizeCommand
extends Command implements Action {

    private ImageViewer map;
    /**
     * Starts false, so the first perform loads /mapam.png.
     */
    private boolean large;
    
    public MapSizeCommand (ImageViewer map, int priority) {
        super(CzechText.toAscii("Změnit velikost"), Command.SCREEN, priority);
        this.map = map;
    }
    
    public final void perform () {
        large = !large;
        if (large) {
            map.loadImage("/mapam.png");
        }
        else {
            map.loadImage("/mapa.png");
        }
    }
    
}
