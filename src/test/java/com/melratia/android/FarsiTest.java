package com.melratia.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FarsiTest {

	// Each letter takes its form from whether its neighbours join it; alef joins only backwards,
	// so the letter after it stands alone. Other characters stay as they are.
	@Test
	public void joinsLettersByTheirNeighbours() {
		assertEquals("x \uFB90\uFE98\uFE8E\uFE8F.", Farsi.Convert("x \u06A9\u062A\u0627\u0628."));
		assertEquals("\uFE91\uFE90 \uFE8F", Farsi.Convert("\u0628\u0628 \u0628"));
	}
}
