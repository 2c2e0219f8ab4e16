import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: creates the game screen once and shows it.
 */
public class GameMIDlet extends MIDlet
{
  private GameScreen screen;

  protected void startApp()
  {
    if (screen == null) { screen = new GameScreen(this); }
    Display.getDisplay(this).setCurrent(screen);
  }

  protected void pauseApp()
  {
    screen.onVisibility(1);
  }

  public void destroyApp(boolean unconditional)
  {
    screen.onVisibility(3);
  }
}
