/*
 * Builds the purchase entries for a popup menu from the license state and the support status; each
 * entry runs its action when clicked.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public final class LicenseMenu {

    /** Builds the purchase menu items: Buy a License without a paid license, otherwise the
     *  edition upgrades still available and an annual support item. A separator closes the list. */
    public static List buildItems(final MainFrame mainFrame) {
        // Raw list because it mixes JMenuItem entries with a JPopupMenu.Separator.
        List items = new ArrayList();
        if (!LicenseDialogs.isPaidLicense()) {
            items.add(item("Buy a License...",
                    "Opens the Buy page with this computer's Machine ID filled in",
                    () -> LicenseDialogs.openPurchasePage(mainFrame)));
        } else {
            LicenseEdition current = LicenseDialogs.currentEdition();
            // Upgrades only go upward: STANDARD offers PRO and UNLIMITED, PRO offers UNLIMITED,
            // and UNLIMITED or any other edition gets none.
            LicenseEdition[] offered = current == LicenseEdition.STANDARD
                    ? new LicenseEdition[] { LicenseEdition.PRO, LicenseEdition.UNLIMITED }
                    : current == LicenseEdition.PRO ? new LicenseEdition[] { LicenseEdition.UNLIMITED }
                    : new LicenseEdition[0];
            for (int i = 0; i < offered.length; i++) {
                // Copied to a final local so each lambda keeps its own edition.
                final LicenseEdition target = offered[i];
                items.add(item("Upgrade to " + target.label + "...",
                        "Opens the payment for the upgrade: the difference in price, checked against "
                                + "this computer's license",
                        () -> LicenseDialogs.openUpgradePage(mainFrame, target)));
            }
            // Exactly one support entry is added: ACTIVE shows the end date and writes to support,
            // ENDED offers a renewal, and any other state offers a first purchase.
            SupportStatus support = SupportChecker.currentStatus();
            if (support.state == SupportState.ACTIVE) {
                items.add(item("Support until " + support.until,
                        "Annual support of this computer's license: click to write to "
                                + "support@vendor.example", () -> LicenseDialogs.emailSupport(mainFrame)));
            } else if (support.state == SupportState.ENDED) {
                items.add(item("Renew Annual Support... (ended " + support.until + ")",
                        "Email support from the author for one more year",
                        () -> LicenseDialogs.openSupportPage(mainFrame)));
            } else {
                items.add(item("Buy Annual Support...",
                        "Email support from the author for this computer's license, renewed every year",
                        () -> LicenseDialogs.openSupportPage(mainFrame)));
            }
        }
        // Always appended, so the list is never empty even when no upgrade applies.
        items.add(new JPopupMenu.Separator());
        return items;
    }

    /**
     * Wraps a Runnable in a menu item; the action runs on every click.
     */
    private static JMenuItem item(String text, String tooltip, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.setToolTipText(tooltip);
        item.addActionListener(e -> action.run());
        return item;
    }
}
