/*
 * The local side of the setup screen: the list of this machine's addresses (IPv4 or IPv6 as
 * Settings.logEnabled chooses), the local port panel and the protocol panel. The list starts on
 * the restored local address, else on the first one; InetAddressCellRenderer stores the selected
 * address in Settings.localAddress. refresh reloads the addresses and keeps the selection.
 */
package unnamed;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import net.miginfocom.swing.MigLayout;

public final class LocalAddressPanel extends JPanel {
	JList localAddressList;
	LocalPortPanel localPortPanel;
	ProtocolPanel protocolPanel;

	public LocalAddressPanel(MainPanel owner) {
		this.setLayout(new MigLayout("fill", "[grow][]", "[][grow]"));
		this.setBorder(BorderFactory.createTitledBorder("Local"));
		this.localAddressList = new JList();
		this.localAddressList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.localAddressList.setCellRenderer(new InetAddressCellRenderer());
		this.localAddressList.setToolTipText("Local IP address");
		this.localAddressList.addListSelectionListener(event -> {
			if (this.localAddressList.getSelectedValue() != null)
				SipVariableRegistry.setLocalIp(((InetAddress) this.localAddressList.getSelectedValue()).getHostAddress());
		});
		JScrollPane scroller = new JScrollPane(this.localAddressList);
		scroller.setBorder(BorderFactory.createTitledBorder("Local IP address"));
		this.localPortPanel = new LocalPortPanel();
		this.protocolPanel = new ProtocolPanel(owner);
		this.add(scroller, "spany 2, grow, height 80:120:");
		this.add(this.localPortPanel, "growx, wrap");
		this.add(this.protocolPanel, "growx, aligny top");
		this.refresh();
	}

	/** Reloads the local addresses, keeping the selected one (or the restored one) when still there. */
	public final void refresh() {
		Vector<InetAddress> addresses = new Vector<>();
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if ((address instanceof Inet4Address) == Settings.getInstance().logEnabled)
						addresses.add(address);
				}
			}
		} catch (SocketException e) {
			SipLogger.logException(e);
		}
		String selected = this.localAddressList.getSelectedValue() != null
				? ((InetAddress) this.localAddressList.getSelectedValue()).getHostAddress()
				: SipVariableRegistry.getLocalIp();
		this.localAddressList.setListData(addresses);
		int index = 0;
		for (int i = 0; i < addresses.size(); i++) {
			if (addresses.get(i).getHostAddress().equals(selected))
				index = i;
		}
		if (!addresses.isEmpty()) {
			this.localAddressList.setSelectedIndex(index);
			Settings.getInstance().localAddress = addresses.get(index);
		}
	}
}
