/*
 * Runs the game on one MainCanvas that startApp creates, shows and starts on its own thread;
 * destroyApp saves through that canvas, and quit calls it before notifyDestroyed.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/* The MIDlet shows a single canvas that runs the game
 * in its own thread.
 */
public class GMIDlet extends MIDlet
{
	private MainCanvas c;
	private Display D;

	protected void destroyApp(boolean unconditional) {
		if(c!=null)
		{
			c.saveGame();
		}
	}
	public void quit()
	{
		destroyApp(false);
		notifyDestroyed();
	}
	protected void pauseApp()
	{
	}

	public static String [] readStrings(java.io.InputStream a)
	{
		String S[] = null;
		try 
		{
			DataInputStream D = new DataInputStream(a);
			// The stream holds a short count, then that many UTF strings; any exception yields
			// null or a partly filled array.
			short l = D.readShort();
			S = new String[l];
			for(int i =0; i < l;i++)
				S[i] = D.readUTF();
			D.close();
		}
		catch(Exception E)
		{
		}
		return S;
	}
	/* Start the game.
	 */
	protected void startApp() throws MIDletStateChangeException
	{
		D = Display.getDisplay(this);
		// A later startApp call after a pause keeps the existing canvas and thread.
		if(D.getCurrent() ==null)
		{
			c = new  MainCanvas(this);
			D.setCurrent(c);
			Thread T = new Thread(c);
			T.start();
		}

	}
}
