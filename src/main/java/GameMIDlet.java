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
    // Back from pauseApp the screen is still current: setting it again need not show it (an
    // emulator even hides it after the show), so the return is handed on as a show.
    if (Display.getDisplay(this).getCurrent() == screen) { screen.onVisibility(2); }
    else { Display.getDisplay(this).setCurrent(screen); }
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
