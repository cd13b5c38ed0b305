/*
 * Window listener that packs its dialog when it opens and then centers it on
 * ErrorDialogs.dialogOwner, so the placement uses the dialog's final size.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * Packs the dialog and centers it on the owner when it opens.
 * 
 */
final class CenteringWindowListener extends WindowAdapter
{
  @Override
  public final void windowOpened(WindowEvent windowEvent)
  {
    // pack runs before placement so the centering uses the packed size.
    dialog.pack();
    dialog.setLocationRelativeTo(ErrorDialogs.dialogOwner);
  }

  private JDialog dialog;

  CenteringWindowListener(JDialog dialog)
  {
    super();
    this.dialog=dialog;
  }
}
