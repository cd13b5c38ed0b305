package unnamed;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
* Applies a theme shared by all windows: a dark or a light FlatLaf (dark by
* default), with the system look as a fallback.
 */
public final class ButtonStyler {

	//===Fixed palette (same in the dark and the light theme)
	public static final Color primaryColor = new Color(0x7C5CFF);
	public static final Color secondaryColor = new Color(0x22C5E8);

	private static boolean flatLafActive = false;
	private static boolean darkTheme = true;

	/**
	* The theme saved as a preference. Dark by default.
	*/
	private static boolean readSavedDarkPreference()
	{
		try
		{
			return !"light".equals(java.util.prefs.Preferences.userRoot()
												.get("guiTheme",
													"dark"));
		}
		catch (RuntimeException e)
		{
			return true;
		}
	}

	/**
	* Is the dark theme used?
	*/
	public static boolean isDark()
	{
		return darkTheme;
	}

	/**
	* Is the custom look-and-feel active? If not, the system look and the
	* fallback tooltip colors are used.
	*/
	public static boolean isFlatLafActive()
	{
		return flatLafActive;
	}

	/**
	* To call BEFORE building any GUI: applies the look-and-feel (dark by default, or the saved theme) and registers
	* the global tooltip settings.
	*/
	public static void install() {
		applyTheme(readSavedDarkPreference(), false);

		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);

		//wrap every hovered component's long tooltip (a component can change
		//its text at any time)
		if (!java.awt.GraphicsEnvironment.isHeadless()) {
			Toolkit.getDefaultToolkit().addAWTEventListener(
				e -> {
					if (e.getID() != MouseEvent.MOUSE_ENTERED
															||
										!(e.getSource() instanceof JComponent)) {
						return;
					}

					JComponent component = (JComponent) e.getSource();

					String tt = component.getToolTipText();

					String wrapped = wrapTooltip(tt);

					if (wrapped != tt) {
						component.setToolTipText(wrapped);
					}
				}, AWTEvent.MOUSE_EVENT_MASK);
		}
	}

	/**
	* Wraps a tooltip longer than 60 characters into lines of no more than 70
	* characters. Text already starting with "<html>" is left alone.
	*/
	public static String wrapTooltip(String text)
	{
		if (text == null || text.length() <= 60
								||
							   text.regionMatches(true, 0, "<html>", 0, 6))
		{
			return text;
		}

		final int width = 70;

		StringBuilder out = new StringBuilder("<html>");

		int lineLen = 0;

		for (String paragraph : text.split("\n"))
		{
			if (out.length() > 6)
			{
				out.append("");
				lineLen = 0;
			}

			for (String word : paragraph.split(" "))
			{
				if (lineLen > 0 && lineLen + 1 + word.length() > width)
				{
					out.append("");
					lineLen = 0;
				}
				else
				if (lineLen > 0)
				{
					out.append(' ');
					lineLen++;
				}

				out.append(word.replace("&", "")
							   .replace("<",
										"")
							   .replace(">",
										""));
				lineLen += word.length();
			}
		}

		return out.append("</html>").toString();
	}

	/**
	* Applies the chosen theme and, optionally, stores it as a preference and
	* resizes the shown frames. Returns whether FlatLaf is active.
	 */
	public static boolean applyTheme(boolean dark, boolean persist)
	{
		darkTheme = dark;

		try
		{
			String installedLaf = System.getProperty("flatlaf.useNativeLibrary");

			if (installedLaf == null)
			{
				//FlatLaf loaded from a location whose last part has no file
				//extension: its native library is turned off
				try
				{
					java.security.CodeSource source = FlatLaf.class.getProtectionDomain()
																   .getCodeSource();

					if (source != null && source.getLocation() != null)
					{
						String path = source.getLocation()
											.getPath();

						String fileName = path.substring(path.lastIndexOf('/') + 1);

						if (!fileName.isEmpty() && fileName.indexOf('.') < 0)
						{
							System.setProperty("flatlaf.useNativeLibrary",
											   "false");
						}
					}
				}
				catch (Exception e)
				{
					//the property stays unset: the LaF decides
				}
			}

			Map<String, String> properties = new HashMap<>();

			properties.put("@accentColor", "");

			if (dark)
			{
				properties.put("@background", "");
				properties.put("@foreground", "");
				properties.put("@componentBackground", "");
				properties.put("@buttonBackground", "");
				properties.put("@buttonHover", "");
				properties.put("@menuBackground", "");
				properties.put("@textBackground", "");
				properties.put("@disabledBackground", "");
				properties.put("@borderColor", "");
				properties.put("@selectionBackground", "");
				properties.put("@selectionForeground", "");
			}

			if (!dark) {
				properties.put("@buttonHover", "");
			}

			//===Accent labels
			properties.put("Label.accentForeground", dark ? "" : "");
			//===Buttons
			properties.put("Button.arc", "999");
			properties.put("Button.hoverBackground", "@buttonHover");
			properties.put("Button.pressedBackground", "@accentColor");
			properties.put("Button.shadowWidth", "2");
			properties.put("Button.shadowColor", "");

			properties.put("Button.borderWidth", "1");
			properties.put("Button.default.borderWidth", "2");

			//===Flat components
			properties.put("Component.arc", "12");
			properties.put("TextComponent.arc", "10");
			properties.put("CheckBox.arc", "5");
			properties.put("ProgressBar.arc", "999");
			properties.put("Component.focusWidth", "1");
			properties.put("Component.innerFocusWidth", "0");
			properties.put("Button.hoverBorderColor", "@accentColor");
			properties.put("Button.focusedBorderColor", "@accentColor");
			properties.put("Button.margin", "");
			properties.put("TextField.margin", "3,8,3,8");

			//===Slim scroll bars
			properties.put("ScrollBar.thumbArc", "999");
			properties.put("ScrollBar.thumbInsets", "2,2,2,2");
			properties.put("ScrollBar.width", "12");
			properties.put("ScrollBar.showButtons", "false");

			//===Tabs, menus and tooltips
			properties.put("TabbedPane.tabType", "underlined");
			properties.put("TabbedPane.underlineColor", "@accentColor");
			properties.put("TabbedPane.inactiveUnderlineColor", "@accentColor");
			properties.put("TabbedPane.selectedForeground", "@accentColor");
			properties.put("TabbedPane.tabInsets", "");

			properties.put("MenuItem.selectionBackground", "@accentColor");

			properties.put("MenuItem.selectionForeground", "");
			properties.put("PopupMenu.borderCornerRadius", "10");

			properties.put("ToolTip.background", "");
			properties.put("ToolTip.foreground", "");

			properties.put("TitlePane.unifiedBackground", "true");

			//a blank (hidden) value makes FlatLaf fail: such values, and the values
			//naming them, are left out
			properties.values().removeIf(String::isEmpty);
			properties.values().removeIf(v -> v.startsWith("@") && !properties.containsKey(v));

			FlatLaf.setGlobalExtraDefaults(properties);

			if (dark)
			{
				FlatDarkLaf.setup();
			}
			else
			{
				FlatLightLaf.setup();
			}

			FlatLaf.updateUI();

			flatLafActive = true;
		}
		catch (Throwable e)
		{
			flatLafActive = false;

			SipLogger.logSevere("FlatLaf could not be used, the look of the system is used: " + e);

			try
			{
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			catch (Exception e2)
			{
				SipLogger.logException(e2);
			}
		}

		//===The theme is remembered as a preference
		if (persist)
		{
			try
			{
				java.util.prefs.Preferences.userRoot()
										   .put("guiTheme",
												dark ? "dark" : "light");
			}
			catch (RuntimeException e)
			{
				SipLogger.logException(e);
			}
		}

		//the fallback tooltips (system look) get a fixed readable color
		if (!flatLafActive)
		{
			UIManager.put("ToolTip.background", new javax.swing.plaf.ColorUIResource(0xFF, 0xFF, 0xCC));
			UIManager.put("ToolTip.foreground", new javax.swing.plaf.ColorUIResource(0x28, 0x28, 0x28));
		}

		if (persist)
		{
			//after the pending UI updates
			SwingUtilities.invokeLater(ButtonStyler::resizeWindows);
		}

		SipLogger.logInfo("Look and feel: " + UIManager.getLookAndFeel()
													   .getName());

		return flatLafActive;
	}

	/**
	* Makes the shown frames at least as large as the preferred sizes of their
	* components, within the maximum window bounds.
	*/
	private static void resizeWindows()
	{
		if (java.awt.GraphicsEnvironment.isHeadless())
		{
			return;
		}

		Rectangle maxBounds = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
														  .getMaximumWindowBounds();

		for (java.awt.Window w : java.awt.Window.getWindows())
		{
			if (!w.isShowing() || !(w instanceof java.awt.Frame))
			{
				continue;
			}

			//recompute the preferred size
			w.invalidate();

			java.awt.Dimension preferred = w.getPreferredSize();

			int width = Math.min(Math.max(w.getWidth(), preferred.width), maxBounds.width);

			int height = Math.min(Math.max(w.getHeight(), preferred.height), maxBounds.height);

			if (width != w.getWidth() || height != w.getHeight())
			{
				w.setSize(width, height);
			}

			//validate the children in any case
			w.validate();
		}
	}

	/**
	* The accent color of the current theme, a default blue without one.
	 */
	public static Color accentColor()
	{
		Color a = UIManager.getColor("Component.accentColor");

		return a != null ? a : new Color(0x33, 0x99, 0xFF);
	}

	/**
	* A light tint of the field background with the accent color.
	 */
	public static Color tintedBackground()
	{
		return blend(fieldBackground(),
					 accentColor(), 0.22f);
	}

	/**
	* The standard text field background of the current theme.
	 */
	public static Color fieldBackground()
	{
		Color bg = UIManager.getColor("TextField.background");

		return bg != null ? bg : Color.WHITE;
	}

	/**
	* The background of a text field that cannot be edited, in the current theme.
	 */
	public static Color DisabledColor()
	{
		Color bg = UIManager.getColor("TextField.inactiveBackground");

		return bg != null ? bg : Color.LIGHT_GRAY;
	}

	/**
	* The border color of the current theme.
	 */
	public static Color borderColor()
	{
		Color c = UIManager.getColor("Component.borderColor");

		return c != null ? c : Color.GRAY;
	}

	/**
	* Gives a read-only text component the panel colors of the current theme
	* (only with the custom look-and-feel).
	 */
	public static void applyStyle(JComponent component)
	{
		if (flatLafActive)
		{
			component.setBackground(UIManager.getColor("Panel.background"));
			component.setForeground(UIManager.getColor("Label.foreground"));
		}
	}

	public static Color blend(Color base, Color tint, float amount)
	{
		float t = Math.max(0, Math.min(1, amount));

		return new Color((int) Math.round(base.getRed() + (tint.getRed() - base.getRed()) * t),
						 (int) Math.round(base.getGreen() + (tint.getGreen() - base.getGreen()) * t),
						 (int) Math.round(base.getBlue() + (tint.getBlue() - base.getBlue()) * t));
	}

	/**
	* Paints a label in the readable accent color of the current theme.
	 */
	public static JComponent accentLabel(JComponent label)
	{
		if (flatLafActive)
		{
			label.putClientProperty("FlatLaf.style", "foreground: $Label.accentForeground");
		}
		else
		{
			label.setForeground(new Color(0x33, 0x33, 0xFF));
		}

		return label;
	}

	/**
	* The application's primary button: rounded, accented, with a shadow.
	 */
	public static JButton primaryButton(JButton button)
	{
		button.putClientProperty("FlatLaf.style",
								 "background: #7C5CFF; foreground: #FFFFFF; "
										 +
								 "hoverBackground: #9078FF; pressedBackground: #6A47F5; "
										 +
								 "borderColor: #A99BFF; hoverBorderColor: #FFFFFF; focusedBorderColor: #FFFFFF; "
										 +
								 "font: bold; arc: 999; shadowWidth: 3; shadowColor: #7C5CFF99; "
										 +
								 "default.shadowColor: #7C5CFF99");

		return button;
	}

	/**
	* A rounded red button with a shadow.
	 */
	public static JButton dangerButton(JButton button)
	{
		button.putClientProperty("FlatLaf.style",
								 "background: #E5484D; foreground: #FFFFFF; "
										 +
								 "hoverBackground: #F26A6E; pressedBackground: #CF3A3F; "
										 +
								 "borderColor: #FF8A8E; hoverBorderColor: #FFFFFF; focusedBorderColor: #FFFFFF; "
										 +
								 "font: bold; arc: 999; shadowWidth: 3; shadowColor: #E5484D99; "
										 +
								 "default.shadowColor: #E5484D99");

		return button;
	}
}
