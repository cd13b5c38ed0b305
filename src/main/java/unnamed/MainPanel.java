package unnamed;

import javax.swing.JPanel;

/**
 * The main window's content: the setup screen and the scenario editor as two cards.
 */
public class MainPanel extends JPanel
{
}
