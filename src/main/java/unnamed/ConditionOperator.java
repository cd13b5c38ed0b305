/*
 * Integer codes 1 to 8 for the operators a condition entry can use; ConditionStatement stores one
 * of them and uses 0 for none.
 */
package unnamed;

/** Condition operators:
 *<ul>
 *<li>equal (==)</li>
 *<li>greater (>)</li>
 *<li>greater or equal (>=)</li>
 *<li>has (has)</li>
 *<li>less (<)</li>
 *<li>less or equal (<=)</li>
 *<li>not equal (!=)</li>
 *<li>expression (left operand with "/" or "%")</li>
 *</ul>
 */
public final class ConditionOperator {

		public static final int EQUAL = 1;
		public static final int GREATER = 2;
		public static final int GREATER_OR_EQUAL = 3;
		public static final int HAS = 4;
		public static final int LESS = 5;
		public static final int LESS_OR_EQUAL = 6;
		public static final int NOT_EQUAL = 7;
		public static final int EXPRESSION = 8;

		private static final int[] VALUES = {EQUAL, GREATER, GREATER_OR_EQUAL, HAS,
				LESS, LESS_OR_EQUAL, NOT_EQUAL, EXPRESSION};

		/**
		 * @return all the operator values
		 */
		public static int[] values() {
			// Returns a copy, so callers cannot change the shared table.
			return VALUES.clone();
		}
}
