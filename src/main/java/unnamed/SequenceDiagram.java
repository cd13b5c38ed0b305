/*
 * Draws the entries of one CallFlow as a sequence diagram and keeps a single selected row. setCall
 * clears the selection and loads the new call through updateMessages, which also recollects the
 * participants that set the lanes. updateMessages takes over the call's entries only when their
 * count differs, so new entries appear only when it is called again. Mouse presses and the
 * arrow-key actions all end in selectMessage, which reports the chosen message to
 * selectionListener, scrolls it into view and repaints. The helper classes read the
 * package-visible messages and selectedIndex directly.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * The sequence diagram of a call: one vertical lifeline per participant, the messages between them as arrows labelled
 * by their first line, a retransmission by a dashed arrow, and a note as italic text in its row.
 *
 * <p>Clicking a message shows it whole below the diagram, and the up / down arrow keys move between the messages.
 */
final class SequenceDiagram extends JComponent implements Scrollable {
    // Layout of the diagram in pixels.
    private static final int LEFT = 90;
    /**
     * Lane i has its lifeline at x = LEFT + i * LANE_WIDTH, so lane 2 sits at 90 + 560 = 650.
     */
    private static final int LANE_WIDTH = 280;
    /**
     * Row r is drawn at y = TOP + r * ROW_HEIGHT, so row 0 sits at 44 and row 3 at 116;
     * DiagramMouseListener repeats 44 and 24 as literals, so these values must change together.
     */
    private static final int ROW_HEIGHT = 24;
    private static final int TOP = 44;

    /** The call currently drawn. */
    private CallFlow currentCall;
    /** The messages currently drawn. */
    List messages = new ArrayList<>();
    /** The participants: one lifeline per participant. */
    private List participants = new ArrayList<>();
    /** The message currently selected (-1 for none). */
    int selectedIndex = -1;
    /** Notified about the message selected (null when nothing selected). */
    Consumer selectionListener = m -> {
    };

    /** The single constructor. */
    SequenceDiagram() {
        // A monospaced font keeps the "%8.3f" time column at the left edge aligned from row to
        // row.
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // Focusable, so that the arrow keys move between the messages of the diagram.
        setFocusable(true);
        addMouseListener(new DiagramMouseListener(this));
        // The arrow keys on the entries of the diagram.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
        getActionMap().put("down", new NextMessageAction(this));
        getActionMap().put("up", new PreviousMessageAction(this));
        setToolTipText("A click on a message shows it whole below; the arrow keys go to the next one");
    }

    /** Shows a call (or nothing, with null). */
    final void setCall(CallFlow call) {
        // Setting the call already shown resets nothing and keeps the selection; a different call,
        // or null, clears the selection and tells the listener first.
        if (call != currentCall) {
            currentCall = call;
            selectedIndex = -1;
            // The emptied list lets the count check in updateMessages differ for any call that has
            // entries, so they are loaded.
            messages = new ArrayList<>();
            participants = new ArrayList<>();
            selectionListener.accept(null);
            updateMessages();
            revalidate();
            repaint();
        }
    }

    /**
     * Takes over the messages of the call when their count changed and recollects the participants. When the
     * selection is on the last message, it moves along to the new last one.
     */
    final void updateMessages() {
        List current;
        // Only the entry count is compared, so a list of the same length is taken as unchanged;
        // with no call the list compared is empty.
        if ((current = currentCall == null ? new ArrayList<>() : currentCall.getEntries()).size() == messages.size()) {
            return;
        }
        // Decided against the old list before it is replaced: with 5 old messages and row 4
        // selected this is true, and the selection moves to the new last row; with nothing
        // selected it is always false.
        boolean atNewest = selectedIndex >= 0 && selectedIndex == messages.size() - 1;
        messages = current;
        participants = CallFlow.collectParticipants(current);
        // The preferred size depends on the message count and the participants, so the enclosing
        // scroll pane has to lay the diagram out again.
        revalidate();
        repaint();
        if (atNewest) {
            selectMessage(messages.size() - 1);
        }
    }

    /** Selects a message row - an arrow-key selection or a mouse click - and scrolls it into view. */
    final void selectMessage(int index) {
        selectedIndex = index;
        // The listener receives the message only for an in-range index whose entry is a real
        // message; -1, out-of-range indexes and notes give null, while selectedIndex keeps the
        // index as given.
        selectionListener.accept(index >= 0 && index < messages.size() &&
                ((CallFlowMessage) messages.get(index)).isMessage() ? (CallFlowMessage) messages.get(index) : null);
        if (index >= 0) {
            // The rectangle starts one row above the row's y and is two rows tall; index 2 covers
            // y 68 to 116.
            scrollRectToVisible(new Rectangle(0, TOP + index * ROW_HEIGHT - ROW_HEIGHT, getWidth(), ROW_HEIGHT * 2));
        }
        repaint();
    }

    @Override
    public final Dimension getPreferredSize() {
        // The lifelines set the width, widened by the longest note.
        int width = LEFT + LANE_WIDTH * Math.max(1, participants.size() - 1) + 140;
        // Three participants give a base width of 90 + 280 * 2 + 140 = 790 pixels; one or no
        // participant still reserves a single lane.
        FontMetrics italics = getFontMetrics(getFont().deriveFont(Font.ITALIC));
        for (Iterator iterator = messages.iterator(); iterator.hasNext(); ) {
            CallFlowMessage message = (CallFlowMessage) iterator.next();
            if (message.kind == MessageKind.NOTE) {
                // Notes are drawn in italics starting at LEFT + 10, so they are measured with the
                // italic font, plus 16 pixels of margin.
                width = Math.max(width, LEFT + 10 + italics.stringWidth(message.firstLine) + 16);
            }
        }
        // One row per message, at least one, below TOP plus a 16-pixel margin: 10 messages give 44
        // + 240 + 16 = 300.
        return new Dimension(width, TOP + ROW_HEIGHT * Math.max(1, messages.size()) + 16);
    }

    @Override
    protected final void paintComponent(Graphics graphics) {
        // The copy takes the rendering hints, strokes and fonts set below, keeping them off the
        // caller's Graphics; it is disposed at both exits.
        Graphics2D graphics2D = (Graphics2D) graphics.create();
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Colours of the look and feel, blended for the lifelines and the muted text.
        Color background = uiColor("TextArea.background", Color.WHITE);
        Color foreground = uiColor("Label.foreground", Color.BLACK);
        Color lifeline = ButtonStyler.blend(background, foreground, 0.25f);
        Color muted = ButtonStyler.blend(background, foreground, 0.55f);
        Color accent = ButtonStyler.accentColor();
        Color errorColor = new Color(15026253);
        graphics2D.setColor(background);
        graphics2D.fillRect(0, 0, getWidth(), getHeight());
        graphics2D.setFont(getFont());
        FontMetrics metrics = graphics2D.getFontMetrics();
        // With no entries only a hint is drawn, which depends on whether a call is set at all.
        if (messages.isEmpty()) {
            graphics2D.setColor(muted);
            graphics2D.drawString(currentCall == null ? "No call yet: the calls of the run are listed above as they " +
                    "start." : "No messages yet.", 16, 28);
            graphics2D.dispose();
            return;
        }
        // The lifelines end at the y of the row after the last one: 4 messages give 44 + 96 = 140.
        int lifelineEnd = TOP + ROW_HEIGHT * messages.size();

        // The lifelines: the name above a vertical line.
        Font regular = getFont();
        Font bold = getFont().deriveFont(Font.BOLD);
        for (int lane = 0; lane < participants.size(); lane++) {
            int laneX = LEFT + lane * LANE_WIDTH;
            graphics2D.setColor(foreground);
            graphics2D.setFont(bold);
            String participant = (String) participants.get(lane);
            // Each name is centred on its lane using the bold font's metrics and drawn at y 18,
            // above the line that starts at y 26.
            graphics2D.drawString(participant, laneX - graphics2D.getFontMetrics().stringWidth(participant) / 2, 18);
            graphics2D.setFont(regular);
            graphics2D.setColor(lifeline);
            graphics2D.setStroke(new BasicStroke(2));
            graphics2D.drawLine(laneX, 26, laneX, lifelineEnd);
        }

        // The messages from top to bottom at a constant row height, with the relative time at the left edge. The
        // selected row is highlighted by the accent tint.
        long first = ((CallFlowMessage) messages.get(0)).timestamp;
        // Times count from the first entry, note or message alike; a timestamp 1500 after a first
        // of 250 shows as "   1.250".
        for (int row = 0; row < messages.size(); row++) {
            CallFlowMessage message = (CallFlowMessage) messages.get(row);
            int y = TOP + row * ROW_HEIGHT;
            if (row == selectedIndex) {
                graphics2D.setColor(ButtonStyler.blend(background, accent, 0.22f));
                // The band runs from y - 14 to y + 10, so it surrounds the arrow at y and its
                // label drawn 5 pixels above.
                graphics2D.fillRect(0, y - ROW_HEIGHT / 2 - 2, getWidth(), ROW_HEIGHT);
            }
            // Seconds since the first message.
            graphics2D.setColor(muted);
            graphics2D.drawString(String.format(Locale.ROOT, "%8.3f",
                    (message.timestamp - first) / 1000.0), 2, y + 4);
            if (message.kind == MessageKind.NOTE) {
                // Notes starting with "Retransmission" are muted; every other note gets the error
                // colour.
                graphics2D.setColor(message.firstLine.startsWith("Retransmission") ? muted : errorColor);
                graphics2D.setFont(getFont().deriveFont(Font.ITALIC));
                graphics2D.drawString(message.firstLine, LEFT + 10, y + 4);
                graphics2D.setFont(getFont());
                // The regular font is restored before skipping the arrow code, since the next
                // row's time text would otherwise be italic.
                continue;
            }
            // A participant missing from the list maps to lane 0 through Math.max instead of index
            // -1.
            int fromX = LEFT + Math.max(0, participants.indexOf(message.from)) * LANE_WIDTH;
            int toX = LEFT + Math.max(0, participants.indexOf(message.to)) * LANE_WIDTH;
            // The sign points the arrow at its target: from 90 to 370 the line stops at 363 and
            // the head spans 361 to 370; a message to its own lane points right.
            int dx = toX >= fromX ? 1 : -1;
            // A retransmission is a dashed arrow, an error response is drawn in the error colour.
            graphics2D.setColor(CallFlow.isErrorResponse(message.firstLine) ? errorColor : accent);
            // A retransmission gets a dash pattern of 5 pixels drawn, 4 left out; every other
            // message gets a solid line of the same width.
            graphics2D.setStroke(message.kind == MessageKind.RETRANSMITTED ? new BasicStroke(1.5f, BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_MITER, 10, new float[]{5, 4}, 0) : new BasicStroke(1.5f));
            graphics2D.drawLine(fromX, y, toX - dx * 7, y);
            graphics2D.fillPolygon(new int[]{toX, toX - dx * 9, toX - dx * 9}, new int[]{y, y - 4, y + 4}, 3);
            String label = CallFlow.truncateText(message.firstLine) + (message.kind ==
                    MessageKind.RETRANSMITTED ? " (again)" : "");
            graphics2D.setColor(CallFlow.isErrorResponse(message.firstLine) ? errorColor : foreground);
            // The label is centred between the two lifelines, 5 pixels above the arrow, and
            // measured with the regular font's metrics taken before the loop.
            graphics2D.drawString(label, (fromX + toX) / 2 - metrics.stringWidth(label) / 2, y - 5);
        }
        graphics2D.dispose();
    }

    /** Looks up a UI colour with a fallback for the unavailable key. */
    private static Color uiColor(String key, Color fallback) {
        Color color;
        // A look and feel without the key falls back to the given colour.
        return (color = UIManager.getColor(key)) != null ? color : fallback;
    }

    // Scrollable: the diagram stretches to the viewport when the viewport is larger than the preferred size.
    @Override
    public final Dimension getPreferredScrollableViewportSize() {
        // The initial visible area is 900 by 250 pixels.
        return new Dimension(900, 250);
    }

    @Override
    public final int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Vertical scrolling moves one message row per unit; horizontal scrolling moves 40 pixels.
        return orientation == SwingConstants.VERTICAL ? ROW_HEIGHT : 40;
    }

    @Override
    public final int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A block step keeps one row, or 40 pixels, of the previous view visible for orientation.
        return orientation == SwingConstants.VERTICAL ? visibleRect.height - ROW_HEIGHT : visibleRect.width - 40;
    }

    @Override
    public final boolean getScrollableTracksViewportWidth() {
        // The diagram stretches only when the parent is wider than its preferred size; otherwise
        // it keeps that size and the scroll pane shows scroll bars.
        return getParent() != null && getParent().getWidth() > getPreferredSize().width;
    }

    @Override
    public final boolean getScrollableTracksViewportHeight() {
        return getParent() != null && getParent().getHeight() > getPreferredSize().height;
    }
}
