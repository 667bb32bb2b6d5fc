/*
 * Runs an in-game developer console. On entry the stage builds a page with a scrollable transcript
 * and an input field, and the run button passes each non-empty line to process, whose feedback
 * callback appends replies to the transcript. process turns shorthand input into a JSON object and
 * answers built-in keys in a fixed if-else chain. If no built-in key matches, it asks the handler
 * list, built once in the constructor, which handler accepts a key. Any exception from a command
 * becomes feedback, except the one the exception command raises on purpose, which is rethrown.
 */
package info.zenromex.theotown.stages;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;

import info.zenromex.theotown.cityfile.Backup;
import info.zenromex.theotown.cityfile.MapDirectory;
import info.zenromex.theotown.cityfile.RegionInformation;
import info.zenromex.theotown.creation.RegionCreator;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.resources.ContentCollector;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.GlobalTransitionVariables;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.WinterManager;
import info.zenromex.theotown.stages.commandhandler.ActionHandler;
import info.zenromex.theotown.stages.commandhandler.CommandHandler;
import info.zenromex.theotown.stages.commandhandler.DefaultHandler;
import info.zenromex.theotown.stages.commandhandler.LuaHandler;
import info.zenromex.theotown.stages.commandhandler.PluginListHandler;
import info.zenromex.theotown.stages.commandhandler.PluginMetaCommandsHandler;
import info.zenromex.theotown.stages.commandhandler.VarsHandler;
import info.zenromex.theotown.store.ManagedPluginsController;
import info.zenromex.theotown.ui.GoldButton;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.ui.Page;
import info.zenromex.theotown.ui.ScrollableTextFrame;
import info.zenromex.theotown.ui.TextField;
import info.zenromex.theotown.util.OSUtil;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Hashing;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ConsoleStage extends BaseStage {
	/**
	 * Built-in commands such as settl, settut, getid, setgm and winter act on this city, and most
	 * handlers receive it at construction.
	 */
	private City city;
	/**
	 * The hidden unlock handler works on this region; when it is null, that handler accepts the
	 * command but does nothing.
	 */
	private MapDirectory region;
	
	/**
	 * Holds the whole transcript, and it outlives each enter call, so reopening the page shows
	 * earlier output; outcopy copies it as well.
	 */
	private String text = "Welcome to the developer console of TheoTown\n" +
			"Enter help for more information\n\n";
	private String lastInput = "";
	
	private ScrollableTextFrame textFrame;
	private TextField textField;
	
	/**
	 * Consulted in insertion order, and the first handler whose canHandle accepts a key wins, so
	 * the order sets priority when two handlers accept the same key.
	 */
	private List<CommandHandler> cmds = new ArrayList<CommandHandler>();
	
	public ConsoleStage(Stapel2DGameContext context, City city, MapDirectory region) {
		super(context);
		this.city = city;
		this.region = region;
		
		cmds.add(new PluginMetaCommandsHandler(city));
		cmds.add(new DefaultHandler());
		cmds.add(new PluginListHandler());
		cmds.add(new VarsHandler(city));
		cmds.add(new ActionHandler(city));
		cmds.add(new LuaHandler(city));
		cmds.add(new CommandHandler() {
			// The config holds an MD5 digest rather than the command itself, so matching is done
			// by hashing each candidate key.
			private String key = Resources.CONFIG.optJSONObject("plugin").optString("cmd region unlock key"); // cheater
			
			@Override
			public boolean canHandle(String cmd) {
				// Only the key name reaches canHandle, never its value, so the whole key string is
				// what gets hashed.
				return Hashing.md5(cmd).equals(key);
			}
			
			@Override
			public void handle(JSONObject src, String cmd, Setter<String> feedback) {
				// Every city of the region is unlocked in memory first, then the region
				// information is saved once after the loop; without that save the change would not
				// persist.
				if (region != null) {
					RegionInformation regionInformation = region.getRegionInformation();
					for (CityKeeper city : region.getMaps())
						regionInformation.getCityInformation(city).setLocked(false);
					
					region.saveRegionInformation(regionInformation);
					
					feedback.set("done");
					TheoTown.analytics.logEvent("Fraud", "unlock region", "");
				}
			}
		});
	}
	
	@Override
	public void enter() {
		super.enter();
		
		final Page page = new Page(context, "CONSOLE", Resources.ICON_WIZARD, gui);
		Panel panel = page.getContentPanel();
		
		// The frame fills the content panel and starts with the accumulated transcript rather than
		// an empty one.
		textFrame = new ScrollableTextFrame(text, 0, 0, panel.getClientWidth(), panel.getClientHeight(), panel);
		textFrame.setFont(Resources.skin.fontSmall);
		
		final Button cmdBack = page.addButton(Resources.ICON_BACKWARD, context.translate(88), true, false, new Runnable() {
				@Override
				public void run() {
					getGameStack().pop();
				}
		});
		page.setOnBackgroundClick(new Runnable() {
			@Override
			public void run() {
				getGameStack().pop();
			}
		});
		GoldButton cmdRun = page.addButton(Resources.ICON_PLAY, "", false, false, new Runnable() {
			@Override
			public void run() {
				String input = textField.getText();
				// Only desktop clears the field after reading it; on other platforms the typed
				// text stays for editing.
				if (Gdx.app.getType() == Application.ApplicationType.Desktop)
					textField.setText("");
				
				// The input is echoed with a "> " prefix before processing, so each reply appears
				// under its command.
				if (!input.isEmpty()) {
					appendLines("> " + input);
					process(input, new Setter<String>() {
						@Override
						public void set(String value) {
							appendLines(value);
						}
					});
				}
			}
		});
		cmdRun.setGolden(true);
		// Pressing Enter triggers the same action as clicking the run button.
		cmdRun.addSensitiveKey(Keys.ENTER);
		
		ElementLine line = page.getControlLine();
		
		// The field fills the gap between the two buttons with 2-pixel margins: for a 400-wide
		// line and 40-wide buttons, x is 42 and the width is 316.
		textField = new TextField(cmdBack.getWidth() + 2, 0, line.getClientWidth() - cmdBack.getWidth() - cmdRun.getWidth() - 4, line.getClientHeight(), page.getControlLine(), context.getKey());
		textField.setActive();
		
		if (TheoTown.DEBUG) {
			new IconButton(Drafts.get("$anim_store_restart00", AnimationDraft.class).frames[0], "", 0, 0, 30, 30, gui) {
				@Override
				protected void onClick() {
					super.onClick();
					
					TheoTown.runtimeFeatures.restartApp();
				}
			};
		}
	}
	
	@Override
	public void onUpdate() {
		drawBackground();
	}
	
	/**
	 * Each append pushes the full transcript string into the frame again, not just the new lines.
	 */
	private void appendLines(String lines) {
		text += lines + "\n";
		textFrame.setText(text);
	}
	
	/**
	 * Feedback may be called zero or more times: help answers once, while bgseed without a
	 * background city and noreqs outside debug answer nothing.
	 */
	public void process(String cmd, Setter<String> feedback) {
		try {
			// Bare input is wrapped into a key with an empty object: lr becomes "lr":{} and then
			// {"lr":{}}. Quoting also keeps spaces, as in create backup. Input that already
			// contains a colon, such as rr:"x", is used unchanged.
			if (!cmd.contains(":")) {
				if (!cmd.contains("\""))
					cmd = "\"" + cmd + "\"";
				cmd += ":{}";
			}
			
			// Non-breaking spaces are turned into plain spaces before parsing, so keys typed with
			// them still match.
			JSONObject obj = new JSONObject(("{" + cmd + "}").replace('\u00a0', ' '));
			
			// Only the first key found in this fixed order runs, so {help:{},lr:{}} shows only the
			// help text.
			if (obj.has("hello")) {
				feedback.set("42");
			} else if (obj.has("pt")) {
				feedback.set("Show plugin texture usage");
				getGameStack().push(new PluginTextureStage(context));
			} else if (obj.has("help")) {
				String r = "";
				r += "cr:{name:\"Region name\",seed:\"42\",size:4,maps:[0,0,4]} - Creates a new region\n";
				r += "lr - Lists all regions\n";
				r += "rr:\"directoy name\" - Removes specified region\n";
				r += "pt - Shows plugin texture usage\n";
				r += "settl:false - Disables all traffic lights of the current city\n";
				r += "export:\"plugin dir\" - Exports a plugin folder to a plugin file\n";
				r += "bgseed - Returns seed of the background city (small)\n";
				r += "plugins - Lists all ids used by plugins\n";
				r += "vars - Lists all set variables";
				feedback.set(r);
			} else if (obj.has("cr")) {
				// The keys name, seed, size and maps are required, and a missing one throws into
				// the catch below. The optional keys default to 64 tiles, trees and decos on, and
				// terrain off, and the game mode is always EASY.
				JSONObject rObj = obj.getJSONObject("cr");
				String name = rObj.getString("name");
				int tilesPerUnit = rObj.optInt("tiles", 64);
				String seed = rObj.getString("seed");
				boolean trees = rObj.optBoolean("trees", true);
				boolean decos = rObj.optBoolean("decos", true);
				boolean terrain = rObj.optBoolean("terrain", false);
				int size = rObj.getInt("size");
				JSONArray maps = rObj.getJSONArray("maps");
				
				MapDirectory mapDirectory = MapDirectory.getNewRegion(name, context);
				
				RegionCreator regionCreator = new RegionCreator(mapDirectory, context, tilesPerUnit, seed, trees, decos, terrain, GameMode.EASY);
				regionCreator.beginCreation(size);
				
				// The maps array is read as x, y, size triples, and one or two trailing values are
				// ignored: [0,0,4,1,1] adds one map.
				for (int i = 0; i+2 < maps.length(); i += 3) {
					int x = maps.getInt(i);
					int y = maps.getInt(i+1);
					int s = maps.getInt(i+2);
					regionCreator.addRegionMap(x, y, s);
				}
				
				regionCreator.endCreation();
				
				// The name is stored only after creation has finished writing the region.
				RegionInformation regionInformation = mapDirectory.getRegionInformation();
				regionInformation.setName(name);
				mapDirectory.saveRegionInformation(regionInformation);
				
				feedback.set("Region " + name + " successfully created. You have to restart to see any effect.");
			} else if (obj.has("lr")) {
				// Each region gives one line in the form "directory - name".
				List<String> regionDirs = MapDirectory.collectRegions();
				String result = "";
				for (int i = 0; i < regionDirs.size(); i++) {
					String dir = regionDirs.get(i);
					RegionInformation regionInformation = MapDirectory.getRegion(dir, context).getRegionInformation();
					result += String.format(Locale.ENGLISH, "%s - %s\n", dir, regionInformation.getName());
				}
				feedback.set(result);
			} else if (obj.has("rr")) {
				List<String> regionDirs = MapDirectory.collectRegions();
				String dirName = obj.getString("rr");
				
				// Only directory names returned by collectRegions are accepted, so a name outside
				// that list gets an error message instead of a deletion.
				if (!regionDirs.contains(dirName)) {
					feedback.set("Couldn't find a region directory named " + dirName);
				} else {
					MapDirectory mapDirectory = MapDirectory.getRegion(dirName, context);
					String name = mapDirectory.getRegionInformation().getName();
					// The contents are removed before the directory, because File.delete does not
					// remove a directory that still has entries.
					mapDirectory.deleteAnything();
					mapDirectory.getDirectory().delete();
					feedback.set(String.format(Locale.ENGLISH, "Removed region %s - %s", dirName, name));
				}
			} else if (obj.has("settut")) {
				city.getCityInfo().tutorialStage = obj.getString("settut");
				feedback.set("Set tutorial stage to " + obj.getString("settut"));
			} else if (obj.has("settl")) {
				boolean state = obj.getBoolean("settl");
				// Locking the city keeps other code that locks the same object from running while
				// the roads are iterated.
				synchronized (city) {
					for (Road road : city.getRoads()) {
						road.setTrafficLights(state);
					}
				}
				feedback.set("Turned all traffic lights " + (state ? "on" : "off"));
			} else if (obj.has("export")) {
				// export takes either a plain directory name or an object with dir and an optional
				// header; in both cases desc is overwritten.
				JSONObject myObj = obj.optJSONObject("export");
				JSONObject header = null;
				String dirName;
				if (myObj != null) {
					dirName = myObj.getString("dir");
					header = myObj.optJSONObject("header");
				} else
					dirName = obj.getString("export");
				if (header == null) header = new JSONObject();
				header.put("desc", "This is a plugin file for TheoTown. You can put it into the TheoTown/plugins directory.");
				
				File pluginDir = new File(Resources.getPluginDir(), dirName);
				File targetFile = new File(Resources.getTheoTownDir(), dirName + ".plugin");
				
				// Three checks run in order: the source must be an existing directory, the target
				// must not be a directory, and an existing target file must be deleted first.
				if (!pluginDir.exists() || !pluginDir.isDirectory()) {
					feedback.set("May not find plugin directory " + pluginDir.getAbsolutePath());
				} else if (targetFile.exists() && targetFile.isDirectory())
					feedback.set("May not override directory");
				else if (targetFile.exists() && !targetFile.delete())
					feedback.set("May not replace " + targetFile.getAbsolutePath());
				else {
					ContentCollector.packPlugin(pluginDir, targetFile, header);
					// Success is judged only by whether the target file exists after packing.
					if (targetFile.exists())
						feedback.set("Successfully created " + targetFile.getAbsolutePath());
					else
						feedback.set("Failed to create " + targetFile.getAbsolutePath());
				}
			} else if (obj.has("detholiad")) {
				String fileName = obj.getString("detholiad");
				File pluginFile = new File(Resources.getTheoTownDir(), fileName);
				// The extraction folder is the file name without ".plugin"; a name lacking that
				// suffix makes substring throw, which the catch reports.
				File extractDir = new File(Resources.getTheoTownDir(), fileName.substring(0, fileName.lastIndexOf(".plugin")));
				
				if (!pluginFile.exists())
					feedback.set("Couldn't find file");
				else if (!extractDir.mkdirs() && !extractDir.exists())
					feedback.set("May not create directory");
				else
					ContentCollector.extractZipDir(pluginFile.getAbsolutePath(), extractDir.getAbsolutePath());
			} else if (obj.has("bgseed")) {
				// This local shadows the field and reads backgroundCity instead of the console's
				// city.
				City city = backgroundCity;
				if (city != null) {
					String seed = city.getSeed();
					feedback.set(seed);
					OSUtil.pasteIntoClipboard(seed);
					TheoTown.runtimeFeatures.showToast("Copied seed of background city");
				}
			} else if (obj.has("getid")) {
				feedback.set(city.getId());
			} else if (obj.has("setgm")) {
				int gm = obj.getInt("setgm");
				// Bit 0x100 lets a sandbox city change its mode, and the low 8 bits give the
				// ordinal: 257 sets the flag and selects index 1.
				boolean priv = (gm & 0x100) != 0;
				gm &= 0xFF;
				if (city.getGameMode() == GameMode.SANDBOX && gm != GameMode.SANDBOX.ordinal() && !priv)
					feedback.set("May not change gamemode of sandbox city");
				else if (gm < 0 || gm >= GameMode.values().length || gm == GameMode.NOLOGIC.ordinal())
					feedback.set("Invalid index: " + gm);
				else {
					GameMode gameMode = GameMode.values()[gm];
					city.setGameMode(gameMode);
					feedback.set("Set game mode to " + gameMode.name());
				}
			} else if (obj.has("winter")) {
				// The shorthand winter gives winter:{}, which optBoolean reads as false. Global
				// winter still stays on when the settings call for it, while the city flag stores
				// only the given state.
				boolean state = obj.optBoolean("winter");
				WinterManager.setWinter(state || WinterManager.shouldItBeWinter(Settings.winter));
				city.getCityInfo().winter = state;
				feedback.set("Set winter to " + state);
			} else if (obj.has("sudo")) {
				feedback.set("Zoo do?");
			} else if (obj.has("whoami")) {
				feedback.set("TheoTown");
			} else if (obj.has("TheoTown")) {
				feedback.set("true");
			} else if (obj.has("plugin")) {
				feedback.set("Yes, create one");
			} else if (obj.has("cheat")) {
				feedback.set("No cheats here!");
			} else if (obj.has("hack")) {
				feedback.set("Good luck :)");
			} else if (obj.has("decrypt") || obj.has("import")) {
				feedback.set("Forget it!");
			} else if (obj.has("outcopy")) {
				OSUtil.pasteIntoClipboard(text);
				feedback.set("Copied to clipboard");
			} else if (obj.has("clearreports")) {
				ManagedPluginsController.getInstance().clearReportedPlugins();
				feedback.set("Cleared");
			} else if (obj.has("237") || obj.has("1237") || obj.has("1.2.37")) {
				feedback.set("Congratulations on almost cracking the spoiler.");
				GlobalTransitionVariables.getInstance().set("!_unlock_metro_pickle", 42L);
			} else if (obj.has("noreqs")) {
				// Outside debug builds this command changes nothing and gives no reply.
				if (TheoTown.DEBUG) {
					Constants.NO_REQUIREMENTS = true;
					feedback.set("Requirements disabled");
				}
			} else if (obj.has("exception")) {
				// The catch below rethrows this exception instead of only reporting it.
				throw new RuntimeException("User asked for it");
			} else if (obj.has("create backup")) {
				// The backup file is named after the current time in milliseconds.
				File file = Backup.saveBackup(System.currentTimeMillis() + ".backup");
				feedback.set("Saved to " + file.getAbsolutePath());
			} else if (obj.has("load backup")) {
				if (Backup.loadBackup(obj.getString("load backup")))
					feedback.set("Success");
				else
					feedback.set("Something gone wrong");
			} else if (obj.has("load online backup")) {
				// The name is appended to a fixed server path, and the downloaded stream is handed
				// straight to Backup.loadBackup.
				String name = obj.getString("load online backup");
				URL url = new URL("https://backup-server.example/backups/" + name);
				InputStream is = url.openStream();
				if (Backup.loadBackup(is))
					feedback.set("Success");
				else
					feedback.set("Something gone wrong");
				is.close();
			} else if (obj.has("restart")){
				TheoTown.runtimeFeatures.restartApp();
			} else {
				// If other handlers cannot handle:
				Iterator<String> it = obj.keys();
				String cmdId = null;
				CommandHandler handler = null;

				// Iterate through commands
				while (it.hasNext() && handler == null) {
					cmdId = it.next();
					// Test every handler whether it can handle
					for (int i = 0; i < cmds.size(); i++) {
						if (cmds.get(i).canHandle(cmdId)) {
							handler = cmds.get(i);
							break;
						}
					}
				}

				if (handler != null) {
					handler.handle(obj, cmdId, feedback);
				} else
					feedback.set("I don't get you");
			}
		} catch (Exception e) {
			// Commands that fail because of a missing key or a bad type end here, and their
			// message is shown as the reply.
			feedback.set(e.getLocalizedMessage());

			// Matching on the message lets only the exception command escape; every other failure
			// stays as feedback.
			if ("User asked for it".equals(e.getMessage()) && e instanceof RuntimeException)
				throw (RuntimeException) e;
		}
	}
	
	@Override
	public String toString() {
		return "ConsoleStage";
	}
}
