/*
 * Parses one condition= line into operands, a comparison operator and a target label, then
 * evaluates it on a call leg to choose the next step. The constructor fills the fields once, and
 * isReadable gates every later use. An unparsed line is rendered as its raw text, makes execute
 * throw a ScenarioException and makes canRun return false. execute handles conditions on call
 * variables or the [CCnt] counter when the step is reached. canRun handles REQ and Resp conditions
 * against the received message. Both go through resultMatches, then either jump with goToLabel or
 * move on, and both lock the call leg while they work.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conditional branch: if the condition is met, the scenario goes to the step
 * placed after the given label.
 * Syntax: condition=if ($VariableName &lt;operator> &lt;value>) goto &lt;label>
 */
public final class ConditionStatement extends ScenarioEntry {

	/**
	 * Holds the text after "condition=" as written, so an unreadable condition can still be
	 * written back and shown unchanged; it stays empty when no condition= line is found.
	 */
	private String conditionLine = "";		// condition line
	private String leftOperand;				// left operand
	/**
	 * Holds a ConditionOperator code; 0 means the operator text was not recognised or no pattern
	 * matched, and isReadable treats that as unreadable.
	 */
	private int operator;					// operator value
	private String operatorText;			// operator text (presented to the end user)
	/**
	 * arithmeticOperator and divisor are set together, and only by the expression pattern; when
	 * both are non-null, resultMatches first divides the resolved value by divisor or takes its
	 * remainder.
	 */
	private String arithmeticOperator = null;	// arithmetic operator ("/" or "%") if any (null if none)
	private String divisor = null;			// second operand of the arithmetic expression (if any)
	private String rightOperand;			// right operand
	/**
	 * Trimmed by the constructor and compared by exact string with label names.
	 */
	private String targetLabel;				// target label


	/**
	 * Constructor
	 * @param entryText the text of the condition entry
	 */
	public ConditionStatement (String entryText) {

		super(ScenarioEntryKind.CONDITION, MessageDirection.NONE);
		String line;
		int i;

		// parse the text to retrieve the items
		BufferedReader input = new BufferedReader (new StringReader(entryText));
		// Lines before the first condition= line, // comments included, are skipped; with no such
		// line every parsed field stays null and the entry is unreadable.
		try {
			do {
				line = input.readLine();
				if (line == null) {
					return;
				}
			} while (line.startsWith("//") || !line.startsWith("condition="));
			i = line.indexOf('=');				// = special character
			if (i == -1) {
				// invalid condition line
				return;
			}

			// get the different parts of the condition
			conditionLine = line.substring (i + 1);
			// Tried first: a / or % before the comparison operator makes the left side an
			// arithmetic expression. Trace for "if (x / 2 == 0) goto end": group 1 "x " becomes
			// "x", group 2 "/", group 3 "2", group 4 "==", group 5 "0", group 6 "end".
			Pattern expressionRgxp = Pattern.compile("if \\((.*)(/|%)(.*)(<=|>=|==|<|>|!=|has)(.*)\\) goto (.*)");
			Matcher expressionPartMatcher = expressionRgxp.matcher(conditionLine);
			// The plain form needs a space before the operator, so "if ($a==1) goto L" matches
			// neither pattern and stays unreadable.
			Pattern rgxp = Pattern.compile("if \\((.*) (<=|>=|==|<|>|!=|has)(.*)\\) goto (.*)");
			Matcher partsMatcher = rgxp.matcher(conditionLine);

			if (expressionPartMatcher.find()) {
				// left operand is an expression

				operator = ConditionOperator.EXPRESSION;

				leftOperand = expressionPartMatcher.group(1);
				// All whitespace is removed, not just trimmed, so "a b " becomes "ab".
				leftOperand = leftOperand.replaceAll("\\s", "");
				// arithmetic operator
				arithmeticOperator = expressionPartMatcher.group(2).trim();
				// second operand of the arithmetic operation
				divisor = expressionPartMatcher.group(3).trim();
				// operator
				operatorText = expressionPartMatcher.group(4).trim();
				// The comparison operator overwrites the EXPRESSION code set above, so after
				// parsing operator holds one of the comparisons or 0.
				operator = parseOperator (operatorText);
				// right operand
				rightOperand = expressionPartMatcher.group(5).trim();

				// target label
				targetLabel = expressionPartMatcher.group(6).trim();
			} else if (partsMatcher.find()) {
				// left operand is a simple variable

				// left operand
				leftOperand = partsMatcher.group(1).trim();
				// operator
				operatorText = partsMatcher.group(2).trim();
				operator = parseOperator (operatorText);
				// right operand
				rightOperand = partsMatcher.group(3).trim();

				// target label
				targetLabel = partsMatcher.group(4).trim();
			}

			// Logging here reports an unreadable line as soon as the entry is built; execute then
			// throws for it on every call that reaches it.
			if (!isReadable()) {
				SipLogger.logSevere("condition=" + conditionLine + ": the condition cannot be read, a call that comes to it fails");
			}
		} catch (IOException ioe) {
			ErrorDialogs.showError(ioe, "Update Messages");
		}
	}


	/**
	 * Parse the operator from a String
	 * @param s String containing the operator
	 * @return the operator as an integer value
	 */
	private static int parseOperator (String s) {

		// The match is exact and case-sensitive on the trimmed operator text; anything else falls
		// through to 0.
		if (s.equals("<")) {
			return ConditionOperator.LESS;
		}

		else if (s.equals("<=")) {
			return ConditionOperator.LESS_OR_EQUAL;
		}

		else if (s.equals("==")) {
			return ConditionOperator.EQUAL;
		}

		else if (s.equals("!=")) {
			return ConditionOperator.NOT_EQUAL;
		}

		else if (s.equals(">=")) {
			return ConditionOperator.GREATER_OR_EQUAL;
		}

		else if (s.equals(">")) {
			return ConditionOperator.GREATER;
		}
		else if (s.equals("has")) {
			return ConditionOperator.HAS;
		}

		// 0 lies outside the ConditionOperator codes 1 to 8, so it marks an unknown operator.
		return 0;
	}


	/**
	 * Check if the condition is readable
	 * @return true if the condition can be read, false otherwise
	 */
	private boolean isReadable() {

		// The arithmetic operator and divisor are not checked here; a non-numeric or zero divisor
		// only makes resultMatches return false at evaluation.
		if (leftOperand == null || operator == 0 || rightOperand == null || targetLabel == null || targetLabel.isEmpty()) {
			return false;
		}

		return true;
	}


	/**
	 * Get the header line of the entry
	 */
	@Override
	public final String getHeaderLine() {

		// Same text as getTitle, which is the description prefixed by "---- ".
		return getTitle();
	}


	/**
	 * Get the text of the condition
	 * @return full text of the condition
	 */
	@Override
	public final String getText() {

		// An unreadable condition is written back exactly as it was read, so its text survives a
		// rewrite.
		if (!isReadable()) {
			// invalid condition
			return System.getProperty("line.separator") + "----------" + System.getProperty("line.separator") + "condition=" + conditionLine + System.getProperty("line.separator");
		}

		String text =	new String(System.getProperty("line.separator") + "----------" +
							System.getProperty("line.separator") + "condition=if (" + leftOperand);
		// The rebuilt line normalises spacing: the expression is joined without spaces and the
		// operator gets one space on each side, as in "if (x/2 == 0) goto end".
		if (arithmeticOperator != null) {
			// operation needed
			text = text + arithmeticOperator + divisor;
		}
		text = text + " " + operatorText + " " + rightOperand + ") goto " + targetLabel + System.getProperty("line.separator");
		return text;
	}


	/**
	 * Get the description of the condition (as presented to the user)
	 * @return a description of the step
	 */
	@Override
	public final String getDescription() {

		// Same layout as getText, without the separator and line endings; an unreadable condition
		// shows its raw text.
		if (!isReadable()) {
			return conditionLine;
		}

		String text = "if (" + leftOperand;
		if (arithmeticOperator != null) {
			// operation needed
			text = text + arithmeticOperator + divisor;
		}
		text = text + " " + operatorText + " " + rightOperand + ") goto " + targetLabel;
		return text;
	}


	/**
	 * Get the title/header to be presented to the user
	 * @return title of the step
	 */
	@Override
	public final String getTitle() {

		return "---- " + getDescription();
	}


	/**
	 * Check if the string matches the condition
	 * @param value the string to be matched
	 * @return true if the value matches the condition
	 */
	private boolean resultMatches (String value) {

		// A null value, a missing right operand or an unknown operator never matches, so execute
		// moves to the next step and canRun returns false.
		if (value == null || rightOperand == null || operator == 0) {
			return false;
		}

		// arithmetic operation?
		if (arithmeticOperator != null && divisor != null) {
			// Both the value and the divisor must parse as integers; any parse failure makes the
			// condition false instead of throwing.
			try {
				BigInteger bigLeftOperand = new BigInteger (value);
				BigInteger bigDivisor = new BigInteger (divisor);

				switch (arithmeticOperator) {
					case "/" -> {
						// A zero divisor is rejected before dividing, so the condition is simply
						// false.
						if (bigDivisor.signum() == 0) {
							return false;
						}
						// BigInteger.divide truncates toward zero: value "7" with divisor "2"
						// gives "3", and "-7" gives "-3".
						value = bigLeftOperand.divide(bigDivisor).toString();
					}
					case "%" -> {
						if (bigDivisor.signum() == 0) {
							return false;
						}
						// The remainder takes the sign of the value: "7" % "3" gives "1", and "-7"
						// % "3" gives "-1".
						value = bigLeftOperand.remainder(bigDivisor).toString();
					}
					default -> {
						// invalid arithmetic operator
						return false;
					}
				}
			} catch (NumberFormatException | ArithmeticException nfe) {
				return false;
			}
		}

		int compare;
		try {
			// numerical conversion to compare on arbitrary precision integers
			BigInteger v1 = new BigInteger (value);
			BigInteger v2 = new BigInteger (rightOperand);
			compare = v1.compareTo(v2);
		} catch (NumberFormatException nfe) {
			// compare on strings
			compare = value.compareTo(rightOperand);
		}

		boolean match = false;
		switch (operator) {
			case ConditionOperator.LESS -> {
				if (compare < 0) {
					match = true;
				}
			}
			case ConditionOperator.LESS_OR_EQUAL -> {
				if (compare <= 0) {
					match = true;
				}
			}
			case ConditionOperator.EQUAL -> {
				if (compare == 0) {
					match = true;
				}
			}
			case ConditionOperator.NOT_EQUAL -> {
				if (compare != 0) {
					match = true;
				}
			}
			case ConditionOperator.GREATER_OR_EQUAL -> {
				if (compare >= 0) {
					match = true;
				}
			}
			case ConditionOperator.GREATER -> {
				if (compare > 0) {
					match = true;
				}
			}
			// HAS ignores compare and tests substring containment, so a value "INVITE sip" has
			// "INVITE".
			case ConditionOperator.HAS -> {
				if (value.contains(rightOperand)) {
					match = true;
				}
			}
			case ConditionOperator.EXPRESSION -> {
				if (value.contains(rightOperand)) {
					match = true;
				}
			}
		}

		return match;
	}


	/**
	 * Evaluate the condition and make the step after the target label (if met)
	 * or the following step (if not met) the next step in the dialog
	 * @param callLeg the call leg UAC or UAS
	 * @param host the run the call belongs to
	 */
	@Override
	public final boolean execute(CallSession callLeg, CallHost host) throws ScenarioException {

		// Locked on the call leg so a concurrent canRun on the same leg cannot change its step or
		// message while this evaluates.
		synchronized (callLeg) {

			// Unlike canRun, which just returns false, execute aborts the call with an exception
			// when the condition is unreadable.
			if (!isReadable()) {
				throw new ScenarioException("condition=" + conditionLine + " cannot be read");
			}

			// REQ and Resp are matched case-sensitively; such conditions return false here without
			// recording or moving the step, and canRun evaluates them.
			if (leftOperand.equals("REQ") || leftOperand.equals("Resp")) {
				// conditions on received messages are handled in canRun
				return false;
			}

			// record the execution of the statement
			super.recordExecution();
			// The execution is recorded before evaluation, so it counts even when an exception is
			// thrown below.
			host.markChanged(this);

			String value;
			// The call counter is accepted with or without brackets and in any case; every other
			// left operand is treated as a variable name and resolved as [$name].
			if (leftOperand.equalsIgnoreCase("[CCnt]") || leftOperand.equalsIgnoreCase("CCnt")) {
				// for [CCnt], there is no '$' character
				value = Integer.toString(host.getCallTable().startedCount.get());
			} else {
				value = callLeg.resolve("[$" + leftOperand + "]");
			}
			// if the value cannot be read, fail
			if (value == null) {
				// A variable that cannot be resolved aborts the step, and the exception carries no
				// message.
				throw new ScenarioException();
			}

			// check if the condition is met
			if (resultMatches(value)) {
				// go to the target label
				if (callLeg.goToLabel(targetLabel) == null) {
					// A missing label is only detected when the condition is met; when it is not
					// met, the leg just moves to the next step.
					throw new ScenarioException("condition: the label '" + targetLabel + "' does not exist in the scenario");
				}
			}
			else {
				// not met: go to the next step
				callLeg.advance();
			}

			callLeg.executedIndex = callLeg.entryIndex;
			return true;
		}
	}


	/**
	 * Determine if the entry can be run if it is encountered when UAC/UAS sends a message
	 */
	@Override
	public final boolean canRun(CallSession callLeg) {

		synchronized (callLeg) {

			if (!isReadable()) {
				return false;
			}

			// Only REQ and Resp conditions run here; the execution is recorded and executedIndex
			// is set before evaluation, so they count even when the condition is not met.
			if (leftOperand.equals("REQ") || leftOperand.equals("Resp")) {
				callLeg.executedIndex = callLeg.entryIndex;
				recordExecution();
				callLeg.callHost.markChanged(this);
			} else {
				return false;
			}

			// check if the condition is met
			if (resultMatches(SipHeaders.getMethodOrStatus(callLeg.receivedMessage))) {
				// check that the target label exists
				String targetLabelCopy = targetLabel;
				boolean labelExists = false;
				// The label is looked up before anything changes, so when it is missing the
				// received message is kept and false is returned, instead of throwing as execute
				// does.
				int sz = EntryRegistry.countEntries();

				for (int i = 0; i < sz; i++) {
					ScenarioEntry msg = CallSession.entryAt(i);
					// The first LABEL entry whose name equals the target exactly ends the scan;
					// label names are not trimmed, so spaces matter.
					if (msg.kind == ScenarioEntryKind.LABEL && ((LabelStatement)msg).name.equals(targetLabelCopy)) {
						labelExists = true;
						break;
					}
				}

				if (labelExists) {
					// The received message is discarded only when the jump is certain to find its
					// label.
					callLeg.discardReceivedMessage();
					callLeg.goToLabel(targetLabel);
					return true;
				} else {
					// label not found
					return false;
				}
			}
			else {
				// condition not met
				return false;
			}
		}
	}
}
