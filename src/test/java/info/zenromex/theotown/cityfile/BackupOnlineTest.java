package info.zenromex.theotown.cityfile;

import static org.junit.Assert.assertTrue;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.desktop.stub.server.GameServerRule;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;

public class BackupOnlineTest {

	@ClassRule
	public static final GameServerRule SERVER = new GameServerRule();

	/**
	 * A backup in the backup server's folder loads into the game's folder, the way the console's
	 * "load online backup" fetches it.
	 */
	@Test
	public void loadsOnlineBackup() throws Exception {
		File plugin = new File(TheoTown.APP_DIR, "plugins/backed-up.json");
		plugin.getParentFile().mkdirs();
		// Writes a file that the backup must restore.
		Files.write(plugin.toPath(), "[]".getBytes("UTF-8"));
		Backup.saveBackup(new File(SERVER.stateDir, "backups/test.backup"));
		// Deleting it first means its return can only come from the loaded backup.
		assertTrue(plugin.delete());

		InputStream in = new URL("https://backup-server.example/backups/test.backup").openStream();
		assertTrue(Backup.loadBackup(in));
		in.close();
		assertTrue(plugin.exists());
	}
}
