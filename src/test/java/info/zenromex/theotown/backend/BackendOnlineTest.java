package info.zenromex.theotown.backend;

import static info.zenromex.theotown.desktop.stub.server.GameServerRule.await;
import static org.junit.Assert.assertEquals;

import info.zenromex.theotown.desktop.stub.server.GameServerRule;
import info.zenromex.theotown.resources.InternetTime;

import io.fenvatix.stapel2d.util.SessionLogger;
import io.fenvatix.stapel2d.util.Tuple;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The backend's jobs through the game's own client code against the game-server stand-in.
 */
public class BackendOnlineTest {

	/**
	 * One server rule is shared by all tests in this class.
	 */
	@ClassRule
	public static final GameServerRule SERVER = new GameServerRule();

	/**
	 * After signing in, secured events requests round-trip through the session: the stand-in
	 * keeps per user what the game sent.
	 */
	@Test
	public void eventsRoundTripThroughSession() throws Exception {
		SERVER.signIn();
		// Filled from backend callbacks while await polls it, hence a thread-safe list.
		List<Integer> amounts = new CopyOnWriteArrayList<>();
		EventsService events = new EventsService();
		Backend backend = Backend.getInstance();
		// The assertion relies on tasks finishing in the order added: 0 before any event, 7 after
		// max, 10 after adding 3, then 10 read back.
		backend.addTask(events.getEvent("earned", 0, -1, value -> amounts.add(value.getFirst())));
		backend.addTask(events.maxEvent("earned", 7, value -> amounts.add(value.getFirst())));
		backend.addTask(events.addEvent("earned", 3, value -> amounts.add(value.getFirst())));
		backend.addTask(events.getEvent("earned", 0, -1, value -> amounts.add(value.getFirst())));
		await(() -> amounts.size() == 4);
		assertEquals(Arrays.asList(0, 7, 10, 10), amounts);
	}

	/**
	 * purchases.php lists back the purchases the game sent.
	 */
	@Test
	public void purchasesRoundTrip() throws Exception {
		SERVER.signIn();
		List<Tuple<String, Integer>> purchases = new CopyOnWriteArrayList<>();
		PurchasesService service = new PurchasesService();
		// The result callback is empty because only the later listing is checked.
		Backend.getInstance().addTask(service.addPurchase("8k40uUNL1G_1", 1, value -> {
		}));
		Backend.getInstance().addTask(service.getPurchases(purchases::addAll));
		await(() -> !purchases.isEmpty());
		assertEquals("8k40uUNL1G_1", purchases.get(0).getFirst());
		assertEquals(1, (int) purchases.get(0).getSecond());
	}

	/**
	 * InternetTime takes its clock from time.php.
	 */
	@Test
	public void clockFromTimeServer() throws Exception {
		await(() -> InternetTime.getInstance().isConnected());
	}

	/**
	 * The session log reaches the backend's log script.
	 */
	@Test
	public void sessionLogReachesBackend() throws Exception {
		SessionLogger.logSession();
		File log = new File(SERVER.stateDir, "log.txt");
		// Waits until the log file exists and holds an entry with "t":"n".
		await(() -> log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("\"t\":\"n\""));
	}
}
