/*
 * Checks how ChallengeType maps a type number and two flags to a type, and which claim-entry
 * properties each type reports.
 */
package com.zalvavik.whitelabel.component.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChallengeTypeTest {

	@Test
	public void typeNumberAndFlagsGiveTheType() {
		// The first flag turns type 1 into PHOTO and type 13 into MULTIFIELD_PHOTO; the second
		// flag turns type 3 into CONFIRMATION.
		assertEquals(ChallengeType.NORMAL, ChallengeType.from(1, false, false));
		assertEquals(ChallengeType.PHOTO, ChallengeType.from(1, true, false));
		assertEquals(ChallengeType.PREDICTION, ChallengeType.from(3, false, false));
		assertEquals(ChallengeType.CONFIRMATION, ChallengeType.from(3, false, true));
		assertEquals(ChallengeType.MULTIFIELD, ChallengeType.from(13, false, false));
		assertEquals(ChallengeType.MULTIFIELD_PHOTO, ChallengeType.from(13, true, false));
		assertEquals(ChallengeType.INFO, ChallengeType.from(4, false, false));
		// Type 10 gives QUIZREPEAT even with both flags set.
		assertEquals(ChallengeType.QUIZREPEAT, ChallengeType.from(10, true, true));
		assertEquals(ChallengeType.PERSONALITY_QUIZ, ChallengeType.from(14, false, false));
		// An unknown number such as 99 falls back to NORMAL.
		assertEquals(ChallengeType.NORMAL, ChallengeType.from(99, false, false));
		assertEquals(5, ChallengeType.VIDEO.getTypeIndex());
	}

	@Test
	public void typeDecidesHowTheClaimIsEntered() {
		// POLL reports both options and custom XML; KEY and CODE report text only.
		assertTrue(ChallengeType.POLL.isOptions() && ChallengeType.POLL.isCustomXml());
		assertFalse(ChallengeType.KEY.isOptions());
		assertTrue(ChallengeType.KEY.isTextOnly() && ChallengeType.CODE.isTextOnly());
		assertTrue(ChallengeType.MULTIFIELD.isMultiField() && ChallengeType.MULTIFIELD.isCustomXml());
		assertFalse(ChallengeType.MULTIFIELD.requiresPhoto());
		assertTrue(ChallengeType.MULTIFIELD_PHOTO.requiresPhoto() && ChallengeType.PHOTO.requiresPhoto());
		assertFalse(ChallengeType.VIDEO.isCustomXml() || ChallengeType.VIDEO.requiresPhoto());
		// INFO and INVITATION cannot be claimed; API and QR can.
		assertFalse(ChallengeType.INFO.isClaimable() || ChallengeType.INVITATION.isClaimable());
		assertTrue(ChallengeType.API.isClaimable() && ChallengeType.QR.isClaimable());
	}
}
