/*
 * Wraps a string so it is displayed by its text; toString returns the stored text unchanged, null
 * included.
 */
package unnamed;

/**
 * Class representing a text item, shown through its text
 */
public final class TextItem {

	private String text;		// text


	/**
	 * Constructor
	 * @param text text
	 */
	public TextItem (String text) {

		this.text = text;
	}


	/**
	 * String representation of the Text Item instance
	 * @return the String representation of the text item (the text here)
	 */
	@Override
	public final String toString() {

		return text;
	}
}
