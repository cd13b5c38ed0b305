/*
 * The banner at the top of the main window: the title and a subtitle in white on a gradient from
 * the primary to the secondary colour of ButtonStyler.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import net.miginfocom.swing.MigLayout;

public final class HeaderBannerPanel extends JPanel {

	public HeaderBannerPanel(String title, String subtitle) {
		this.setLayout(new MigLayout("ins 10 16 10 16, wrap 1", "[grow]", "[][]"));
		JLabel titleLabel = new JLabel(title);
		titleLabel.setForeground(Color.WHITE);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 8f));
		JLabel subtitleLabel = new JLabel(subtitle);
		subtitleLabel.setForeground(Color.WHITE);
		this.add(titleLabel);
		this.add(subtitleLabel);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(new GradientPaint(0, 0, ButtonStyler.primaryColor, this.getWidth(), 0, ButtonStyler.secondaryColor));
		g2.fillRect(0, 0, this.getWidth(), this.getHeight());
		g2.dispose();
	}
}
