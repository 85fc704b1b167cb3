package valtaro;

import ij.Macro;

/** Shared by the plugin tests: answers ImageJ's dialogs as a macro would. */
public final class TestSupport {
	private TestSupport() {
	}

	/** The next ImageJ dialogs opened on this thread take their answers from these options. */
	public static void macro(String options) {
		Thread.currentThread().setName("Run$_test");
		Macro.setOptions(options);
	}
}
