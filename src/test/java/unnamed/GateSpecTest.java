package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class GateSpecTest
{
	@Test
	void parsesLimitsWithUnitsAndNormalisesTheOperator ()
	{
		GateSpec gate = GateSpec.parse (" ASR>=99, p95 <= 300 ms,,mos=4 ");
		List<?> limits = gate.limits;

		assertEquals ("ASR>=99, p95 <= 300 ms,,mos=4", gate.expression);
		assertEquals (3, limits.size ());
		GateLimit asr = (GateLimit) limits.get (0), mos = (GateLimit) limits.get (2);
		assertEquals ("asr", asr.metric);
		assertEquals (">=", asr.operator);
		assertEquals (99.0, asr.threshold);
		assertEquals ("==", mos.operator);
		assertEquals ("mos == 4", mos.toSpec ());
	}

	@Test
	void refusesBadInputWithAMessageForTheUser ()
	{
		assertTrue (assertThrows (IllegalArgumentException.class, () -> GateSpec.parse (" , ")).getMessage ().contains ("needs limits"));
		assertTrue (assertThrows (IllegalArgumentException.class, () -> GateSpec.parse ("asr>>99")).getMessage ().contains ("is not a limit"));
		assertTrue (assertThrows (IllegalArgumentException.class, () -> GateSpec.parse ("speed>1")).getMessage ().contains ("unknown number 'speed'"));
	}
}
