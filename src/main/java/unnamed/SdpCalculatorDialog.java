/*
 * Shows an editable text area and a Content-Length label for an SDP body, counting each line break
 * as two characters. Each insert or removal reaches SdpDocumentListener, which queues an
 * UpdateRunnable. That task recounts the text and rewrites it with a visible marker before each
 * newline. The updating flag stops the dialog's own rewrite from queuing another round.
 */
package unnamed;

import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import net.miginfocom.swing.MigLayout;

public final class SdpCalculatorDialog extends JDialog
{
	private JLabel lengthLabel;
	private JTextArea textArea;
	/**
	 * True only while updateContentLength replaces the text; both scheduleUpdate and
	 * updateContentLength check it.
	 */
	private boolean updating;

	public SdpCalculatorDialog (MainFrame parent)
	{
		super (parent, true);
		setTitle ("SDP body calculator...");
		setMinimumSize (new Dimension (400, 350));
		setResizable (false);
		setLayout (new MigLayout ("fill", "", "[grow] []"));

		textArea = new JTextArea ("");
		textArea.getDocument ().addDocumentListener (new SdpDocumentListener (this));
		textArea.setEditable (true);
		add (new JScrollPane (textArea), "grow,wrap");

		lengthLabel = new JLabel ("Content-Length:");
		add (lengthLabel, "center");

		setDefaultCloseOperation (JDialog.DISPOSE_ON_CLOSE);
		pack ();
	}

	final void updateContentLength ()
	{
		final String text;
		final int caret;
		StringBuilder cleaned;
		int cleanedCaret;
		int contentLength;
		int newline;
		int newCaret;
		int i;
		char c;

		if (updating != true)
		{
			text = textArea.getText ();
			caret = textArea.getCaretPosition ();
			cleaned = new StringBuilder (text.length ());
			cleanedCaret = 0;
			newline = 0;
			// Strip the line-end markers and carriage returns, tracking the caret in the stripped text
			for (i = 0; i < text.length (); i++)
			{
				c = text.charAt (i);
				if (c != '\u21b5' && c != '\r')
				{
					if (i < caret)
					{
						cleanedCaret++;
					}
					if (c == '\n')
					{
						newline++;
					}
					cleaned.append (c);
				}
			}
			{
				String bodyText;
				StringBuilder marked;

				// Each newline counts as CRLF
				contentLength = (bodyText = cleaned.toString ()).length () + newline;
				lengthLabel.setText ("Content-Length: " + contentLength + "    ['\u21b5' represents '\\r\\n']");
				newCaret = cleanedCaret;
				// Puts one marker before each newline and moves the caret right once for each
				// newline before it; with "a\nb" and the caret at 2, the caret becomes 3.
				marked = new StringBuilder (bodyText.length () + newline);
				for (i = 0; i < bodyText.length (); i++)
				{
					if ((c = bodyText.charAt (i)) == '\n')
					{
						marked.append ('\u21b5');
						if (i < cleanedCaret)
						{
							newCaret++;
						}
					}
					marked.append (c);
				}
				{
					String markedText;

					// Equal text means it is already marked, so no rewrite is needed and the caret
					// is left where it is.
					if ((markedText = marked.toString ()).equals (text))
					{
						// No visual change.
					}
					else
					{
						if (newCaret < 0)
						{
							newCaret = 0;
						}
						if (newCaret > markedText.length ())
						{
							newCaret = markedText.length ();
						}
						// setText fires its remove and insert events at once; with updating true,
						// scheduleUpdate queues nothing for them, and finally clears the flag even
						// if setText throws.
						updating = true;
						try
						{
							textArea.setText (markedText);
							textArea.setCaretPosition (newCaret);
						}
						finally
						{
							updating = false;
						}
					}
				}
			}
		}
	}

	final void scheduleUpdate ()
	{
		if (updating != true)
		{
			SwingUtilities.invokeLater (new UpdateRunnable (this));
		}
	}
}
