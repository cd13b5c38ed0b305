/*
 * Re-lays out the container that holds a component. A Swing parent gets revalidate. Any other
 * parent has the component invalidated and is then validated at once. A component with no parent
 * is left alone.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

final class RevalidateTask implements Runnable {

    private Component component;

    private MigLayout layout;

    RevalidateTask(MigLayout layout, Component component) {
        this.layout = layout;
        this.component = component;
    }

    @Override
    public final void run() {

        Container container;

        if ((container = this.component.getParent()) != null) {
            if (container instanceof JComponent) {
                ((JComponent) container).revalidate();
            } else {
                component.invalidate();
                container.validate();
            }
        }
    }
}
