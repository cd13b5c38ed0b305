/*
 * Adapts an AWT Component to the Canvas interface, answering size, position, baseline and scale
 * queries by delegating to the wrapped component. Baseline and maximum-size queries go through
 * Component methods looked up reflectively once in the static initializer. When a lookup or call
 * fails, the wrapper falls back to -1, false or 32767. Scale factors come either from font
 * metrics, cached per FontMetrics instance across all wrappers, or from Scaling. Equality and hash
 * code follow the wrapped component, so separate wrappers of one component are interchangeable as
 * map keys.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ComponentWrapper implements Canvas {
    private static boolean windowsLafEnabled = true;
    private static final Color highlightColor = new Color(0, 0, 200);

    /**
     * The wrapped component; every query reads it live, so the wrapper holds no copied geometry.
     */
    private final Component component;
    private int lastResult = -1;
    /**
     * Cached result of isBaselineSupported; null means it has not been computed yet.
     */
    private Boolean baselineSupported = null;
    /**
     * Set after the first minimum-size query so the preliminary preferred-size call runs only once
     * per wrapper.
     */
    private boolean preferredSizeComputed = false;
    /**
     * Shared across all wrappers and keyed by FontMetrics object identity, so two equal but
     * distinct metrics instances get separate entries.
     */
    private static final IdentityHashMap metricsCache;
    private static final Font defaultFont = new Font("sansserif", Font.PLAIN, 11);

    private static Method getBaselineMethod = null;
    private static Method baselineResizeMethod = null;
    private static Method maxSizeSetMethod = null;

    static {
        // Each lookup sits in its own try, so a missing isMaximumSizeSet does not disable baseline
        // support, and vice versa; a failed lookup leaves its field null.
        try {
            getBaselineMethod = Component.class.getDeclaredMethod("getBaseline",
                    new Class[]{Integer.TYPE, Integer.TYPE});
            baselineResizeMethod = Component.class.getDeclaredMethod("getBaselineResizeBehavior", new Class[0]);
        } catch (Throwable ignored) {
        }

        try {
            maxSizeSetMethod = Component.class.getDeclaredMethod("isMaximumSizeSet", new Class[0]);
        } catch (Throwable ignored) {
        }

        metricsCache = new IdentityHashMap(4);
    }

    public ComponentWrapper(Component component) {
        this.component = component;
    }

    /**
     * A negative width or height means the component's current size is used; -1 is returned when
     * getBaseline is unavailable or the call throws.
     */
    public final int getBaseline(int w, int h) {
        if (getBaselineMethod == null) return -1;
        try {
            Object[] objs = new Object[2];
            objs[0] = w < 0 ? new Integer(component.getWidth()) : new Integer(w);
            objs[1] = h < 0 ? new Integer(component.getHeight()) : new Integer(h);
            return (Integer) getBaselineMethod.invoke(component, objs);
        } catch (Exception ignored) {
            return -1;
        }
    }

    public final Object getComponent() {
        return component;
    }

    public final float getScale(boolean x) {
        // Mode 100 derives the scale from the bounds of an "X" in the component's font, mode 101
        // defers to Scaling, and any other mode gives 1.
        switch (Scaling.mode()) {
            case 100:
                Font font = component.getFont();
                FontMetrics fontMetrics = component.getFontMetrics(font != null ? font : defaultFont);
                Point2D.Float scale;
                if ((scale = (Point2D.Float) metricsCache.get(fontMetrics)) == null) {
                    Rectangle2D rectangle2D = fontMetrics.getStringBounds("X", component.getGraphics());
                    // For example, an "X" whose bounds are 12 wide gives an x scale of 2.0.
                    scale = new Point2D.Float((float) rectangle2D.getWidth() / 6F, (float) rectangle2D.getHeight() / 13.277344F);
                    metricsCache.put(fontMetrics, scale);
                }
                return x ? scale.x : scale.y;
            case 101:
                if (x) Scaling.pushScale();
                else Scaling.popScale();
                return (float) Scaling.unit() / Scaling.unit();
            default:
                return 1;
        }
    }

    public final int getX() {
        return component.getX();
    }

    public final int getY() {
        return component.getY();
    }

    public final int getHeight() {
        return component.getHeight();
    }

    public final int getWidth() {
        return component.getWidth();
    }

    /**
     * Converts the component's origin (0,0) to screen coordinates.
     */
    public final int getScreenX() {
        Point point = new Point();
        SwingUtilities.convertPointToScreen(point, component);
        return point.x;
    }

    public final int getScreenY() {
        Point point = new Point();
        SwingUtilities.convertPointToScreen(point, component);
        return point.y;
    }

    /**
     * Triggers one preferred-size computation before the first minimum-size read; later calls read
     * the minimum size directly.
     */
    public final int getMinimumHeight() {
        if (!preferredSizeComputed) {
            component.getPreferredSize();
            preferredSizeComputed = true;
        }
        return component.getMinimumSize().height;
    }

    public final int getMinimumWidth() {
        if (!preferredSizeComputed) {
            component.getPreferredSize();
            preferredSizeComputed = true;
        }
        return component.getMinimumSize().width;
    }

    /**
     * When the component has never been sized (0 by 0) and a width is given, it first gets that
     * width and a height of 1, so the preferred height is computed against the proposed width; -1
     * skips this step.
     */
    public final int getPreferredHeight(int w) {
        if (component.getWidth() == 0 && component.getHeight() == 0 && w != -1)
            component.setBounds(component.getX(), component.getY(), w, 1);
        return component.getPreferredSize().height;
    }

    public final int getPreferredWidth(int h) {
        if (component.getWidth() == 0 && component.getHeight() == 0 && h != -1)
            component.setBounds(component.getX(), component.getY(), 1, h);
        return component.getPreferredSize().width;
    }

    /**
     * 32767 is returned when no maximum size has been set explicitly or when the check is
     * unavailable.
     */
    public final int getMaximumHeight() {
        return !isMaximumSizeSet(this.component) ? 32767 : this.component.getMaximumSize().height;
    }

    public final int getMaximumWidth() {
        return !isMaximumSizeSet(this.component) ? 32767 : this.component.getMaximumSize().width;
    }

    /**
     * If the reflective call fails once, the method reference is cleared, so every later call
     * answers false without trying again.
     */
    private static boolean isMaximumSizeSet(Component comp) {
        if (maxSizeSetMethod != null) {
            try {
                return (Boolean) maxSizeSetMethod.invoke(comp, new Object[0]);
            } catch (Exception ignored) {
                maxSizeSetMethod = null;
            }
        }

        return false;
    }

    /**
     * Returns a fresh ContainerWrapper on each call, or null for a component with no parent.
     */
    public final ContainerWrapper getParent() {
        Container parent;
        return (parent = this.component.getParent()) != null ? new ContainerWrapper(parent) : null;
    }

    public final int getUnitWidth() {
        return Scaling.unit();
    }

    public final int getUnitHeight() {
        return Scaling.unit();
    }

    /**
     * Falls back to 1024 by 768 when the toolkit reports a headless environment.
     */
    public final int getScreenWidth() {
        try {
            return this.component.getToolkit().getScreenSize().width;
        } catch (HeadlessException ignored) {
            return 1024;
        }
    }

    public final int getScreenHeight() {
        try {
            return this.component.getToolkit().getScreenSize().height;
        } catch (HeadlessException ignored) {
            return 768;
        }
    }

    /**
     * Baselines count as supported only when the resize behavior is something other than OTHER and
     * the component reports a non-negative baseline at its minimum size; any exception, or a
     * missing method, caches false.
     */
    public final boolean isBaselineSupported() {
        if (baselineSupported == null) {
            try {
                if (baselineResizeMethod != null && !baselineResizeMethod.invoke(this.component, new Object[0])
                        .toString().equals("OTHER")) {
                    Dimension minimumSize = this.component.getMinimumSize();
                    baselineSupported = getBaseline(minimumSize.width, minimumSize.height) >= 0;
                }
                else baselineSupported = Boolean.FALSE;
            } catch (Throwable x) {
                baselineSupported = Boolean.FALSE;
            }
        }
        return baselineSupported;
    }

    public final String getName2() {
        return this.component.getName();
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.component.setBounds(x, y, width, height);
    }

    public final boolean isVisible() {
        return this.component.isVisible();
    }

    /**
     * Fixed tab insets apply only to a JTabbedPane under a look-and-feel whose class name ends in
     * WindowsLookAndFeel; every other case returns null.
     */
    public final int[] getTabInsets() {
        return (windowsLafEnabled && component instanceof JTabbedPane && UIManager.getLookAndFeel().getClass().getName().endsWith("WindowsLookAndFeel")) ? new int[]{-1, 0, 2, 2} : null;
    }

    /**
     * Paints straight onto the component's current Graphics, outside the normal paint cycle, so
     * the outline lasts only until the component next repaints; nothing is drawn while the
     * component is not showing.
     */
    public final void paintDashedBorder() {
        if (!component.isShowing()) return;
        Graphics2D g2d;
        if ((g2d = (Graphics2D) component.getGraphics()) == null) return;
        g2d.setPaint(highlightColor);
        // One-pixel stroke with square caps and mitred joins, dashed 2 pixels on and 4 off.
        g2d.setStroke(new BasicStroke(1, 2, 0, 10, new float[]{2, 4}, 0));
        g2d.drawRect(0, 0, component.getWidth() - 1, component.getHeight() - 1);
    }

    /**
     * Packs the maximum, preferred and minimum sizes into one int at 5-bit steps, then adds
     * visibility and the name's hash. Sizes above 31 spill into the next field, so the value
     * signals a likely change rather than identifying a state.
     */
    public int stateHash() {
        Dimension dimension = component.getMaximumSize();
        int hashCode = dimension.width + (dimension.height << 5);

        dimension = component.getPreferredSize();
        hashCode += dimension.width << 10;
        hashCode += dimension.height << 15;

        dimension = component.getMinimumSize();
        hashCode += dimension.width << 20;
        hashCode += dimension.height << 25;

        if (component.isVisible()) hashCode += 1324511;

        String name;
        if ((name = component.getName()) != null) hashCode += name.hashCode();
        return hashCode;
    }

    @Override
    public final int hashCode() {
        return this.component.hashCode();
    }

    /**
     * Any Canvas whose getComponent equals the wrapped component compares equal, not only another
     * ComponentWrapper.
     */
    @Override
    public final boolean equals(Object component) {
        if (!(component instanceof Canvas)) {
            return false;
        }
        return this.component.equals(((Canvas) component).getComponent());
    }
}
