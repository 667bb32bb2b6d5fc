/*
 * libGDX entry point that starts the game and drives its frame loop. On a fresh start it loads
 * keys and config, then initialises the backend and the game managers in a fixed order, builds a
 * shared context and pushes the stages. Because the stack and context are static, a later create
 * in the same process reuses them and only rebinds. render updates input and then the stage stack,
 * and pause and resume are forwarded to the stack except on desktop.
 */
package info.zenromex.theotown;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;

import info.zenromex.theotown.backend.AndroidUserStore;
import info.zenromex.theotown.backend.Backend;
import info.zenromex.theotown.backend.BackendConnector;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.ConfigManager;
import info.zenromex.theotown.resources.ExperimentManager;
import info.zenromex.theotown.resources.Features;
import info.zenromex.theotown.resources.GlobalTransitionVariables;
import info.zenromex.theotown.resources.MusicBox;
import info.zenromex.theotown.resources.NewContentManager;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.ScriptingManager;
import info.zenromex.theotown.resources.SoundPlayer;
import info.zenromex.theotown.stages.ExperimentalStage;
import info.zenromex.theotown.stages.LoadingStage;
import info.zenromex.theotown.stages.PluginErrorStage;
import info.zenromex.theotown.stages.RegionStage;
import info.zenromex.theotown.stages.WelcomeStage;
import info.zenromex.theotown.store.ManagedPluginsController;
import info.zenromex.theotown.util.AssetBasedTranslatoinManager;
import info.zenromex.theotown.util.IPValidator;
import info.zenromex.theotown.util.PackedUtils;

import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.SessionLogger;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class MyGdxGame extends ApplicationAdapter {

	protected static GameStack stack;

	private static Stapel2DGameContext context;

	@Override
	public void create() {

		// A stack left over from an earlier create is reused: only the engine is set up again and
		// the stages are rebound.
		if (stack == null || stack.isEmpty()) {
			// Load keys
			JSONObject keys = null;
			try {
				// A parse error leaves keys null, and that null is still passed on to Resources
				// and Backend.
				keys = new JSONObject(PackedUtils.readPackedTextFile(Gdx.files.internal("keys.lby")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Resources.KEYS = keys;
			ConfigManager.getInstance().fetchLocal();
			ConfigManager.getInstance().fetchOnline();
			SessionLogger.logSession();


			// Initialize backend
			BackendConnector connector = new BackendConnector("https", "backend.example", 443,
				"theotown_free", TheoTown.VERSION_CODE);
			Backend.init(connector, new AndroidUserStore(keys), keys);

			ExperimentManager.getInstance().init();
			NewContentManager.init();
			Features.getInstance().init();
			GlobalTransitionVariables.init();
			ScriptingManager.getInstance().init();

			SoundPlayer.init();
			MusicBox.getInstance().init(Gdx.app);

			// The context is built after the managers, and GameHandler, the plugin controller and
			// the engine below all need it.
			context = new Stapel2DGameContext(new AssetBasedTranslatoinManager(Gdx.files.internal("localization.json")));


			GameHandler.getInstance().init(context);

			ManagedPluginsController.getInstance().init(Gdx.app);

			context.getEngine().setUp();

			// Stages are pushed bottom to top, so LoadingStage, pushed last, runs first;
			// ExperimentalStage is added only in debug builds with its flag on.
			stack = new GameStack();
			stack.push(new RegionStage(context));
			stack.push(new WelcomeStage(context));
			stack.push(new PluginErrorStage(context));
			if (TheoTown.DEBUG && ExperimentalStage.ACTIVE) {
				stack.push(new ExperimentalStage(context));
			}
			// The progress callback ignores the values it receives.
			stack.push(new LoadingStage(context, new Setter<Float>() {
				@Override
				public void set(Float value) {
				}
			}));
		} else {
			context.getEngine().setUp();
			TheoTown.runtimeFeatures.showToast("Reuse previous state");
			stack.rebind();
		}

		if (TheoTown.ENFORCE_IP_VALIDATION) {
			IPValidator.validate();
		}

		// Set on every create so Gdx.app.debug messages, such as those of InAppHandler, are
		// printed.
		Gdx.app.setLogLevel(Application.LOG_DEBUG);


		// Catching these keys stops the platform from acting on them, so the key processor
		// receives them instead.
		Gdx.input.setCatchBackKey(true);
		Gdx.input.setCatchMenuKey(true);
		// The multiplexer offers each event to the touch processor first, then to the key
		// processor, until one handles it.
		Gdx.input.setInputProcessor(
			new InputMultiplexer(context.getTouch().processor, context.getKey().processor));



	}

	@Override
	public void render() {

		if (stack.isEmpty()) {
			// exit only schedules shutdown, so the rest of this frame still runs.
			Gdx.app.exit();
		}

		// Input is updated before the stack so stages see this frame's input.
		context.getTouch().update();
		context.getKey().update();
		stack.update();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void resize(int width, int height) {
		// Pending input is dropped on every resize, while the context and current stage are
		// refreshed only when the size actually changed.
		context.getKey().flush();
		context.getTouch().flush();
		if (context.getWidth() != width || context.getHeight() != height) {
			context.onSizeChange(width, height);
			stack.refreshCurrentStage();
		}
	}

	@Override
	public void pause() {
		// Desktop builds skip both pause and resume forwarding.
		if (Gdx.app.getType() == Application.ApplicationType.Desktop)
			return;

		stack.onPauseApp();
	}

	@Override
	public void resume() {
		if (Gdx.app.getType() == Application.ApplicationType.Desktop)
			return;

		stack.onResumeApp();
	}
}
