package info.zenromex.theotown.util;

import static info.zenromex.theotown.desktop.stub.server.GameServerRule.await;

import info.zenromex.theotown.desktop.stub.server.GameServerRule;

import org.junit.ClassRule;
import org.junit.Test;

public class IPValidatorTest {

	@ClassRule
	public static final GameServerRule SERVER = new GameServerRule();

	/**
	 * The access check's licence-server stand-in refuses, and the game is told so.
	 */
	@Test
	public void accessCheckRefuses() throws Exception {
		IPValidator.validate();
		// validate answers in the background, so the toast is awaited in the server log.
		await(() -> SERVER.log.contains("Toast: ACCESS: DENIED"));
	}
}
