/*
 * Checks a user name and token, keeps a higher-ranked edition already stored for the same user,
 * and applies the trial check. On success it saves the chosen value to Settings and LicenseStore
 * before making its edition current. Failing paths show a dialog (except blank input) and return
 * false, leaving the current edition null, or TRIAL for a rejected trial.
 */
package unnamed;

/** Active license. */
public final class LicenseActivator {

    /**
     * Activates a license with the given user name and remote token.
     *
     * @return {@code true} when the license validated, {@code false} on any
     *         invalid or unreachable outcome (the reason is shown in a dialog)
     */
    public static boolean activateLicense(String user,  String remoteToken) {
        String effective,message;
        LicenseEdition ix;
        String mem1;
        LicenseEdition stored;
        // A blank user or a null token fails at once, without a dialog.
        if ((user == null) || user.trim().isEmpty() || (remoteToken == null)) {
            EditionInfo.setEdition((LicenseEdition) null);
            return false;
        }
        user = user.trim();
        effective = remoteToken.replaceAll("","");
        // The edition is looked up only when the certificate check passes; otherwise ix stays null
        // and the failure path below runs.
        ix = (LicenseChecker.verifyCertificate()) ? EditionInfo.editionOf(user, effective) : null;
        if (ix == null) {
            EditionInfo.setEdition((LicenseEdition) null);
            ErrorDialogs.showLongText(Literals.literal12 +
            System.getProperty("line.separator")
            + Literals.literal15 +
            System.getProperty("line.separator")
            + Literals.literal13 +
            System.getProperty("line.separator")
            + Literals.literal02 + ": "  + user,Literals.literal14);
            return false;
        }
        // Never downgrade: a higher stored edition is kept
        LicenseStore ls = new LicenseStore();
        mem1 = ls.readStoredEdition().replaceAll("","");
        // The stored value is adopted only when it differs from the new token, maps to an edition
        // for this user and ranks higher; a stored rank of 2 beats a new rank of 1.
        if((!mem1.equals(effective))
        && (stored = EditionInfo.editionOf(user, mem1)) != null
        && (stored.rank > ix.rank)){
            message = "This computer already has the " + stored.label + " edition; it is kept";
            ErrorDialogs.showInfo(message, Literals.literal14);
            if(!Settings.getInstance().quiet)
                System.out.println(message);
            Settings.getInstance().storedEdition = mem1;
            effective = mem1;
            ix = stored;
        }
        if (ix == LicenseEdition.TRIAL) {
            message = EditionInfo.checkTrial(effective, mem1.equals(effective));
            if (message != null) {
                EditionInfo.setEdition(LicenseEdition.TRIAL);
                ErrorDialogs
                        .showLongText(message + System.getProperty("line.separator") +   Literals.literal02 + ": "  + user,Literals.literal14);
                if(!Settings.getInstance().quiet)
                    System.out.println(message);
                return false;
            }
        }
        // Settings must hold the value before persist runs, because persist writes whatever
        // Settings contains.
        Settings.getInstance().storedEdition = effective;
        ls.persist();
        EditionInfo.setEdition(ix);
        return true;
    }
}
