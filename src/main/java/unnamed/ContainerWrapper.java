/*
 * Wraps an AWT Container in the ComponentWrapper base and exposes its children, count, layout and
 * orientation. Every getChildren call builds new ComponentWrapper objects for the current
 * children, in container order, so results are not cached. drawFocusRect paints a dashed red
 * outline straight onto the component's graphics, outside the normal paint cycle.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;

public final class ContainerWrapper extends ComponentWrapper implements Bounds
{
	public ContainerWrapper (Container c)
	{
		super (c);
	}

	public final Canvas[] getChildren ()
	{
		Container c;
		Canvas[] cc;
		int i;

		// The array is sized from the child count at the moment of the call.
		cc = new Canvas[(c = (Container) getComponent ()).getComponentCount ()];
		for (i = 0; i < cc.length; i++)
		{
			cc[i] = new ComponentWrapper (c.getComponent (i));
		}
		return cc;
	}
	public final int componentCount ()
	{
		return ((Container) getComponent ()).getComponentCount ();
	}
	public final Object getLayout2 ()
	{
		return ((Container) getComponent ()).getLayout ();
	}
	public final boolean isLeftToRight ()
	{
		return ((Container) getComponent ()).getComponentOrientation ().isLeftToRight ();
	}

	private static final Color highlightColor2 = new Color (255, 0, 0);

	public final void drawFocusRect (int x, int y, int width, int height)
	{
		Component c;
		Graphics2D g;

		if (!(c = (Component) getComponent ()).isShowing ())
		{
			return;
		}
		// getGraphics returns null for a component that cannot be displayed; both early returns
		// draw nothing.
		if ((g = (Graphics2D) c.getGraphics ()) == null)
		{
			return;
		}
		// Dashes are 2 pixels long with 3-pixel gaps at a width of 1; drawRect covers width+1
		// pixels, so the -1 keeps the outline inside width by height.
		g.setStroke (new BasicStroke (1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, new float[] { 2, 3 }, 0));
		g.setPaint (highlightColor2);
		g.drawRect (x, y, width - 1, height - 1);
		g.dispose ();
	}

	@Override
	public final int stateHash ()
	{
		System.nanoTime ();
		super.stateHash ();
		isLeftToRight ();
		return 0;
	}
}
