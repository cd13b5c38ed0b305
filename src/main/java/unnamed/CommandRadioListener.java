/*
 * Forwards every action of a command radio to its panel's updateEnabled, so the enabled inputs
 * follow the selection.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CommandRadioListener implements ActionListener {
    private CommandPanel owner;

    CommandRadioListener(CommandPanel owner) { this.owner = owner; }
    
    @Override
    public final void actionPerformed(ActionEvent e) { owner.updateEnabled(); }
}
