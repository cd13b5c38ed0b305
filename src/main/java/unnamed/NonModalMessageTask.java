/*
 * Task posted to the Swing event thread by showErrorOnce; it shows a warning dialog owned by
 * ErrorDialogs.dialogOwner without blocking anything.
 */
package unnamed;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

final class NonModalMessageTask implements Runnable
{
  NonModalMessageTask(String message,String title)
  {
    this.message=message;
    this.title=title;
  }

  @Override
  public void run()
  {
    JOptionPane optionPane=new JOptionPane(message,JOptionPane.WARNING_MESSAGE);
    JDialog dialog=optionPane.createDialog(ErrorDialogs.dialogOwner,title);
    // Clearing modality before setVisible makes the call return at once and leaves the dialog
    // open; it is not disposed here.
    dialog.setModal(false);
    dialog.setVisible(true);
  }

  private String message;
  private String title;
}
