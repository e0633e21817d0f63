/*
 * Checks that starting the app, past the splash screen, ends on MainActivity.
 */
package com.selmedor.lingtong;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void splashOpensMainScreenAfterTwoSeconds() {
		assertEquals(MainActivity.class, startApp().getClass());
	}
}
