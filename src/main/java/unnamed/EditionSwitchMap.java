package unnamed;

/**
 * <p>
 * Placeholder for the switch table over {@link LicenseEdition}; the compiler
 * creates that table by itself.
 * </p>
 */
final class EditionSwitchMap {
}
