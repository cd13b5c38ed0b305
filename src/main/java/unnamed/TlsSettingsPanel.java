/*
 * Builds the TLS tab with two sections: the own private key and certificate, imported into a
 * keystore by the Add button, and a remote certificate to trust. Two checkboxes, mutual TLS and
 * server-name checking, are tied to the shared Settings instance. The work is done by the button
 * and checkbox listeners, which read this panel's package-private fields when clicked. buildLayout
 * first tries to lift the JCE policy limits by reflection and then rebuilds all components.
 */
package unnamed;

import java.lang.reflect.Field;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public final class TlsSettingsPanel extends ActionPanel {

    private JButton addOwnCertButton;

    private JButton addForeignCertButton;

    private JButton browseOwnCertButton;

    /**
     * Package-private, like the other text fields and checkboxes, so the chooser, import and
     * toggle listeners can read or fill them.
     */
    JTextField certificateField;

    private JButton browseForeignCertButton;

    JTextField foreignCertField;

    private JButton browsePrivateKeyButton;

    JTextField privateKeyField;

    JCheckBox mutualTlsCheckBox;

    JCheckBox verifyServerNameCheckBox;

    public TlsSettingsPanel() {
        setName("TLS");
        setLayout(new MigLayout("fillx, ins 4, gap 4 4", "[grow]", ""));

        // The constructor does no layout of its own; buildLayout creates every component.
        buildLayout();
    }

    /**
     * Clears the private isRestricted flag of javax.crypto.JceSecurity by
     * reflection so that the JCE policy restrictions no longer apply, and
     * logs whether this worked.
     */
    private static void unlockJce() {
        try {
            Class<?> cls = Class.forName("javax.crypto.JceSecurity");
            Field isRestricted = cls.getDeclaredField("isRestricted");
            isRestricted.setAccessible(true);
            // The field is static, so null is passed as the target object.
            isRestricted.set(null, Boolean.FALSE);
            SipLogger.logInfo("Java Cryptography Extension restrictions unlocked");
        } catch (Exception e) {
            // Any failure, such as a missing field or reflective access being refused, is caught
            // and only logged, so building the panel goes on normally.
            SipLogger.logInfo("Java Cryptography Extension restrictions were not changed (" + e.getClass().getSimpleName() + "), the Java in use does not need it");
        }
    }

    @Override
    public final JTree commit(JTree tree) {
        // nothing to add to the tree; certificates are added with the panel's own buttons
        return null;
    }

    /**
     * Can be called again: removeAll drops the old components, and each call creates new fields
     * and listeners. The listeners read the package-private fields at click time, so they always
     * see the components from the latest call.
     */
    public final void buildLayout() {
        removeAll();

        // Runs on every rebuild, before any certificate component is created.
        unlockJce();

        JPanel ownCertificatePanel = new JPanel();
        ownCertificatePanel.setLayout(new MigLayout("fillx, ins 6 8 6 8, gap 8 3", "[][grow][]", ""));
        ownCertificatePanel.setBorder(BorderFactory.createTitledBorder("Own certificate (a must for server, optional for client)"));
        add(ownCertificatePanel, "growx, wrap");

        JLabel privateKeyLabel = new JLabel("Private key:");
        ownCertificatePanel.add(privateKeyLabel, "right");
        ButtonStyler.accentLabel(privateKeyLabel);
        privateKeyField = new JTextField(10);
        // Default paths are relative to the process working directory, the same folder the chooser
        // listeners open first.
        privateKeyField.setText("./security/private.pem");
        ownCertificatePanel.add(privateKeyField, "growx");

        browsePrivateKeyButton = new JButton("...");
        browsePrivateKeyButton.setEnabled(true);
        browsePrivateKeyButton.addActionListener(new PrivateKeyChooserListener(this));
        ownCertificatePanel.add(browsePrivateKeyButton, "wrap");

        JLabel certificateLabel = new JLabel("Certificate:");
        ownCertificatePanel.add(certificateLabel, "right");
        ButtonStyler.accentLabel(certificateLabel);
        certificateField = new JTextField(10);
        certificateField.setText("./security/certificate.crt");
        ownCertificatePanel.add(certificateField, "growx");

        browseOwnCertButton = new JButton("...");
        browseOwnCertButton.setEnabled(true);
        browseOwnCertButton.addActionListener(new CertificateChooserListener(this));
        ownCertificatePanel.add(browseOwnCertButton);

        addOwnCertButton = new JButton("Add");
        addOwnCertButton.setEnabled(true);
        addOwnCertButton.addActionListener(new AddCertificateListener(this));
        ownCertificatePanel.add(addOwnCertButton, "wrap");

        mutualTlsCheckBox = new JCheckBox("Require client certificate (mutual TLS)");
        mutualTlsCheckBox.setEnabled(true);
        // Both checkboxes take their first state from the Settings singleton, so a rebuild shows
        // the values saved by their listeners.
        mutualTlsCheckBox.setSelected(Settings.getInstance().mutualTlsRequired);
        mutualTlsCheckBox.addActionListener(new MutualTlsListener(this));
        ownCertificatePanel.add(mutualTlsCheckBox, "span");


        JPanel foreignCertificatePanel = new JPanel();
        foreignCertificatePanel.setLayout(new MigLayout("fillx, ins 6 8 6 8, gap 8 3", "[][grow][]", ""));
        foreignCertificatePanel.setBorder(BorderFactory.createTitledBorder("Remote server's certificate to trust"));
        add(foreignCertificatePanel, "growx");

        JLabel foreignCertificateLabel = new JLabel("Foreign Certificate:");
        foreignCertificatePanel.add(foreignCertificateLabel, "right");
        ButtonStyler.accentLabel(foreignCertificateLabel);
        foreignCertField = new JTextField(10);
        // Starts empty; the browse listener fills it.
        foreignCertificatePanel.add(foreignCertField, "growx");

        browseForeignCertButton = new JButton("...");
        browseForeignCertButton.setEnabled(true);
        browseForeignCertButton.addActionListener(new CertificateBrowseListener(this));
        foreignCertificatePanel.add(browseForeignCertButton);

        addForeignCertButton = new JButton("Add");
        addForeignCertButton.setEnabled(true);
        addForeignCertButton.addActionListener(new CertificateLoadListener(this));
        foreignCertificatePanel.add(addForeignCertButton, "wrap");

        verifyServerNameCheckBox = new JCheckBox("Verify server name (certificates from public CAs)");
        verifyServerNameCheckBox.setToolTipText("A server certificate issued by a public CA must be issued for the server's name or IP address. Certificates added here are trusted without this check.");
        verifyServerNameCheckBox.setSelected(Settings.getInstance().verifyServerName);
        verifyServerNameCheckBox.addActionListener(new SettingToggleListener(this));
        foreignCertificatePanel.add(verifyServerNameCheckBox, "span");

        // Needed because components were removed and added on a container that may already be
        // visible.
        revalidate();
        repaint();
    }

}
