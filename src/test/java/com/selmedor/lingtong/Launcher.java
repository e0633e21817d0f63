/*
 * Starts the app through its splash and prints the class and visible texts of the screen that
 * shows.
 */
package com.selmedor.lingtong;

import android.app.Activity;

import org.junit.Test;

/** Starts the app on its host (README's start command): the splash, then the screen that shows. */
public class Launcher extends AppTest {
	@Test
	public void start() {
		Activity shown = startApp();
		System.out.println("Showing: " + shown.getClass().getName());
		System.out.println("Texts: " + texts(shown.getWindow().getDecorView()));
	}
}
