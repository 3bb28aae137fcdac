package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {	
    private volatile boolean running = true;
    private Thread loopThread = new Thread( this );
    public Display display;	
    public PlatformerCanvas gameCanvas;
    public volatile boolean painting = false;
    public int state = 0; // 0=not started 1=active 2=destroyed
    public long frameStartTime;
    public long frameDuration;
    
    // Constructor
    public Main() {
        this.display = Display.getDisplay( this );
        this.gameCanvas = new PlatformerCanvas( this );
    }

    // MIDlet-related methods	
    public void startApp() {
        // startApp is called again when the app resumes, and a Thread cannot be started twice.
        if( this.state == 0 ) {
            this.display.setCurrent( this.gameCanvas );
            this.loopThread.start();
            this.state = 1;            
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        this.gameCanvas.writeSave("sav");
        this.gameCanvas.setVolume(0, 0);
        this.gameCanvas.stopTrack(0); 
        this.gameCanvas.stopVibrate();
        this.state = 2;
        this.running = false;
    }
	
    public void stop() {
    		this.running = false;
    }
	
    public void run() {
        while( this.running ){
	        try {
                this.painting = true;
                this.frameStartTime = System.currentTimeMillis();
	            this.gameCanvas.repaint();
	            this.gameCanvas.serviceRepaints();
	            // wait until the canvas clears the flag after painting
	            while( this.painting ){
	            };
	            this.frameDuration = System.currentTimeMillis() - this.frameStartTime;
	            // Keeps the loop at one frame per 40 ms, about 25 per second. A 15 ms frame waits
	            // the remaining 25 ms, and a slower frame starts the next at once.
	            if( this.frameDuration < 40L ){
	                synchronized( this ){
	                    this.wait( 40L - this.frameDuration );
	                }
	            }
	        }
	        catch( InterruptedException e ){
	        }
	    }
	    // Reached once running is cleared. After stop() it saves and silences the game, then ends the
	    // MIDlet; after the system's destroyApp both are done already.
	    if( this.state != 2 ) {
	        this.destroyApp( false );
	        this.notifyDestroyed();
	    }
    }
}
