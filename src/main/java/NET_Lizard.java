import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the one GameCanvas, shows it and starts its thread.
public final class NET_Lizard extends MIDlet {
	public static NET_Lizard midlet;
	public static GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			midlet = this;
			canvas = new GameCanvas();
			canvas.showAndStart();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	// A resource the game cannot run without is missing: tell the player, then quit.
	public static void onLoadFailure() {
		Alert alert = new Alert(null, "Load error", null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert);
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}
		quit();
	}
}
