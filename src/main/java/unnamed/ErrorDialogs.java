/*
 * Static helpers that first log a message through SipLogger and then, only in GUI mode, show a
 * JOptionPane owned by dialogOwner, which setOwner sets. showLongText is the one helper that does
 * not log. The plain helpers are modal and block the caller until the user closes them.
 * showErrorOnce shows each key only once, using a concurrent set, and posts a non-modal dialog to
 * the Swing event thread, so it can be called from any thread. clearShownErrors empties that set.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Font;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Simple utility class to show error dialogs with a common format
 * 
 */
public final class ErrorDialogs
{
  public static void showError(Exception exception,String txt)
  {
    SipLogger.logSevere(txt+": "+exception,exception);
    if(!Settings.getInstance().guiMode)
    {
      return;
    }
    JOptionPane.showMessageDialog(dialogOwner,exception.getMessage(),txt,JOptionPane.ERROR_MESSAGE);
  }

  public static void showErrorWithDetail(Exception exception,String detail,String txt)
  {
    SipLogger.logSevere(txt+": "+detail+" "+exception,exception);
    if(!Settings.getInstance().guiMode)
    {
      return;
    }
    JOptionPane.showMessageDialog(dialogOwner,exception.getMessage()+
            System.getProperty("line.separator")+detail,txt,JOptionPane.ERROR_MESSAGE);
  }

  public static void showErrorText(String txt,String object)
  {
    SipLogger.logSevere(object+": "+txt);
    if(!Settings.getInstance().guiMode)
    {
      return;
    }
    JTextArea textArea=new JTextArea(txt);
    textArea.setEditable(false);
    textArea.setOpaque(false);
    textArea.setFont(new Font("Arial",Font.PLAIN,12));
    JOptionPane.showMessageDialog(dialogOwner,txt,object,JOptionPane.ERROR_MESSAGE);
  }

  public static void showLongText(String txt,String object)
  {
    if(!Settings.getInstance().guiMode)
    {
      return;
    }
    JTextArea textArea=new JTextArea(txt);
    textArea.setEditable(false);
    textArea.setOpaque(false);
    textArea.setFont(new Font("Arial",Font.PLAIN,12));
    textArea.setColumns(45);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    // With 45 columns fixing the width, setSize with a height of Short.MAX_VALUE lets the wrapped
    // text work out its full height, so the preferred height fits every line.
    int width=textArea.getPreferredSize().width;
    textArea.setSize(width,Short.MAX_VALUE);
    textArea.setPreferredSize(new Dimension(width,textArea.getPreferredSize().height));
    JOptionPane optionPane=new JOptionPane(textArea,JOptionPane.ERROR_MESSAGE);
    JDialog dialog=optionPane.createDialog(dialogOwner,object);
    dialog.setResizable(true);
    // The listener packs the dialog and centers it on the owner once it opens.
    dialog.addWindowListener(new CenteringWindowListener(dialog));
    dialog.setVisible(true);
    // setVisible blocks until the modal dialog closes, so dispose runs only after the user has
    // closed it.
    dialog.dispose();
  }

  public static void showInfo(String txt,String object)
  {
    SipLogger.logInfo(object+": "+txt);
    if(!Settings.getInstance().guiMode)
    {
      return;
    }
    JOptionPane.showMessageDialog(dialogOwner,txt,object,JOptionPane.INFORMATION_MESSAGE);
  }

  private static final Set<String> shownMessages=ConcurrentHashMap.newKeySet();

  public static void showErrorOnce(String key,String message,String title)
  {
    SipLogger.logSevere(title+": "+message);
    if(!Settings.getInstance().guiMode)
    {
      return;
    }
    // add returns false for a key already present, so each key is shown once until
    // clearShownErrors; the message is logged on every call.
    if(shownMessages.add(key))
    {
      // invokeLater lets the call come from any thread and return at once.
      SwingUtilities.invokeLater(new NonModalMessageTask(message,title));
    }
  }

  /**
   * Forgets which errors were already shown, so they are shown again.
   */
  public static void clearShownErrors()
  {
    shownMessages.clear();
  }

  /**
   * The field is package-private so the listener and the task can read the same owner.
   */
  static MainFrame dialogOwner=null;

  public static void setOwner(MainFrame mainFrame)
  {
    dialogOwner=mainFrame;
  }
}
