/*
 * Shows an animated loading screen while work runs, either on a background thread or as stepped
 * tasks executed one step per frame. Each worker, stepped task and postponed task adds one to
 * totalTasks. Progress is (fraction of the current unit + doneTasks) / totalTasks. When doneTasks
 * reaches totalTasks, the stage pops itself and runs finished. If the stage is dropped before
 * that, it waits for the worker and runs aborted. Tasks must be appended before work() can reach
 * the finishing check, or it finishes early.
 */
package info.zenromex.theotown.stages;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.map.PreviewCreator;
import info.zenromex.theotown.resources.ConfigManager;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.ProgressBar;
import info.zenromex.theotown.ui.ShadowedLabel;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Getter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the user something is happening with theo's dancing.
 */
public class WaitingStage extends BaseStage {

	/**
	 * Four variants with zero to three trailing dots, cycled once per second by the label.
	 */
	protected String[] text;

	protected List<String> infos = new ArrayList<>();

	protected Thread worker;

	protected PreviewCreator.SteppedTask<?> currentSteppedTask;
	/**
	 * Step count taken when the task became current; it is the denominator of that task's progress
	 * fraction.
	 */
	protected int currentSteppedTaskTotal;
	protected List<PreviewCreator.SteppedTask<?>> steppedTasks = new ArrayList<>();
	/**
	 * The getters are called only when their turn comes, so each task is created after all earlier
	 * tasks have finished.
	 */
	protected List<Getter<? extends PreviewCreator.SteppedTask<?>>> postponedSteppedTasks = new ArrayList<>();

	protected int doneTasks = 0;
	protected int totalTasks = 0;

	protected Runnable finished;
	protected Runnable aborted;

	protected boolean done;
	protected boolean started;

	private Getter<Float> progress;

	private boolean showAd;

	/**
	 * The progress getter is read only while the worker thread is still tracked, and is expected
	 * to return 0 to 1.
	 */
	public WaitingStage(Stapel2DGameContext context, int icon, String text, Thread worker, final Runnable finished, Getter<Float> progress) {
		super(context);
		this.text = new String[] { text, text + ".", text + "..", text + "..." };
		this.worker = worker;
		this.finished = finished;

		this.showAd = false;

		if (worker != null)
			totalTasks++;

		this.progress = progress;
	}

	public void append(PreviewCreator.SteppedTask<?> steppedTask) {
		steppedTasks.add(steppedTask);
		totalTasks++;
	}

	public void append(Getter<? extends PreviewCreator.SteppedTask<?>> steppedTask) {
		postponedSteppedTasks.add(steppedTask);
		totalTasks++;
	}

	public void setAborted(Runnable aborted) {
		this.aborted = aborted;
	}

	@Override
	public void enter() {
		super.enter();

		int w = gui.getWidth();
		int h = gui.getHeight();

		// UI
		Panel bg = new Panel(-gui.getPaddingLeft(), -gui.getPaddingTop(), w, h, gui) {

			@Override
			public void draw(int x, int y) {
				drawChildren(x, y);
			}
		};

		Image font = Resources.skin.fontBig;
		// The x position is computed from the dot-less text, so the growing dots do not shift the
		// label.
		Label lbl = new ShadowedLabel("", Math.round(w - font.getWidth(text[0])) / 2, h / 2 + 16, 0, 0, bg) {
			@Override
			public String getText() {
				// The index is whole seconds mod 4, so at 7 s the label shows the text with three
				// dots.
				int idx = (int) (TimeUtils.millis() / 1000 % WaitingStage.this.text.length);
				return WaitingStage.this.text[idx];
			}
		};
		lbl.setFont(font);
		lbl.setColor(Colors.WHITE);

		// A black bar drawn 1 px offset behind the white bar acts as its shadow.
		new ProgressBar(w / 2 - 50 + 1, h / 2 + 32 + 1, 100, bg) {
			@Override
			protected void onUpdate() {
				super.onUpdate();
				setProgress(WaitingStage.this.getProgress());
			}
		}.setColor(Colors.BLACK);
		new ProgressBar(w / 2 - 50, h / 2 + 32, 100, bg) {
			@Override
			protected void onUpdate() {
				super.onUpdate();
				setProgress(WaitingStage.this.getProgress());
			}
		}.setColor(Colors.WHITE);

		String versionText = "v" + TheoTown.VERSION_NAME + " (" + TheoTown.VERSION_CODE + "), c" + Resources.CONFIG.optInt("version");
		if (ConfigManager.getInstance().isUpToDate())
			versionText += "*";
		Label lblVersion = new Label(versionText, 0, gui.getClientHeight(), 0, 0, gui);
		lblVersion.setFont(gui.getSkin().fontSmall);
		lblVersion.setAlignment(0f, 1f);
		lblVersion.setColor(Colors.WHITE);

		Label lblId = new Label(TheoTown.analytics.getNumId() + "", 0, 0, gui.getClientWidth(), gui.getClientHeight(), gui);
		lblId.setAlignment(1f, 1f);
		lblId.setColor(Colors.WHITE);
		lblId.setFont(Resources.skin.fontSmall);

		drawBackground();

		//Start worker thread
		if (!started) {
			if (worker != null)
				worker.start();
			started = true;
		}

		work(); // Initial work step
	}

	private float getProgress() {
		float p = 0;
		if (worker != null) {
			p = progress.get();
		} else if (currentSteppedTask != null) {
			// With 10 total steps and 4 remaining, p is 0.6; with doneTasks 1 and totalTasks 3,
			// overall progress is (0.6 + 1) / 3, about 0.53.
			p = (float) (currentSteppedTaskTotal - currentSteppedTask.remainingSteps()) / currentSteppedTaskTotal;
		}
		return (p + doneTasks) / totalTasks;
	}

	@Override
	public void onUpdate() {
		work();
		drawBackground();

		//Draw stuff
		draw();
	}

	private void draw() {
		//Draw workers infos
		Image font = Resources.skin.fontSmall;

		for (int i = 0; i < infos.size(); i++)
			engine.drawText(font, infos.get(i), gui.getPaddingLeft(), i * font.getHeight() + gui.getPaddingTop());

		int frame = Resources.FRAME_LOGO_THEOTOWN;
		int w = Math.round(Resources.IMAGE_WORLD.getWidth(frame)) / 2;
		int h = Math.round(Resources.IMAGE_WORLD.getHeight(frame));
		int cx = gui.getWidth() / 2;
		int cy = gui.getHeight() / 2;

		int ms = (int) TimeUtils.millis();
		// Two passes offset by 2000 ms, half of the 4000 ms cycle, keep two logo animations in
		// flight at once.
		for (int offset = 0; offset <= 2000; offset += 2000) {
			int time = ms + offset;
			if (time < 0)
				time += Integer.MAX_VALUE + 1;
			// The cosine ramps p from 0 to 1.4 over each cycle; squaring and dividing by 1.4 keeps
			// that range but starts the ramp slowly.
			float p = 0.7f - 0.7f * (float) Math.cos((time % 4000) / 4000f * Math.PI);
			p = p * p / 1.4f; // 0 to 1.4
			// The scale is 1 except for a bump that peaks at 1.1 when p is 1.1 and falls back to 1
			// at p values of 1.0 and 1.2.
			float sx = Math.max(1.1f - (p - 1.1f) * (p - 1.1f) / 0.1f, 1);

			// The two halves start a full half-screen apart and meet at the center once p reaches
			// 1.
			float movement = (1 - Math.min(p * p, 1)) * cx;

			engine.setScale(sx, sx);
			// Fully opaque until p reaches 1.2, then fading linearly to transparent at 1.4.
			engine.setTransparency((int) (255 * Math.min(1f + (1.2f - p) / 0.2f, 1)));
			engine.drawImage(Resources.IMAGE_WORLD, cx - w * sx - movement, cy - h * sx, frame + 1);
			engine.drawImage(Resources.IMAGE_WORLD, cx + movement, cy - h * sx, frame + 2);

			engine.setTransparency(255);
			engine.setScale(1, 1);
		}
	}

	private void work() {
		// Start tasks
		if (worker == null) {
			// Stepped tasks are only started once no worker thread is tracked, so they run after
			// the worker finishes.
			if (currentSteppedTask == null) {
				// Load next task
				if (!steppedTasks.isEmpty()) {
					currentSteppedTask = steppedTasks.remove(0);
				} else if (!postponedSteppedTasks.isEmpty()) {
					currentSteppedTask = postponedSteppedTasks.remove(0).get();
				}

				if (currentSteppedTask != null) {
					currentSteppedTaskTotal = currentSteppedTask.remainingSteps();
				}
			}
		}

		// Run one step of the current task
		if (currentSteppedTask != null) {
			// One step runs per call. A finished task is counted on the following call, so even a
			// task with no steps takes one frame.
			if (currentSteppedTask.remainingSteps() > 0)
				currentSteppedTask.run();
			else {
				currentSteppedTask = null;
				currentSteppedTaskTotal = 0;
				doneTasks++;
			}
		}

		// Worker status
		if (worker != null && !worker.isAlive()) {
			// Clearing the reference makes the worker count toward doneTasks exactly once.
			worker = null;
			doneTasks++;
		}

		// Is done?
		if (doneTasks == totalTasks) {
			// Set before popping; drop() checks it to tell a finished stage from an aborted one.
			done = true;
			getGameStack().pop();
			if (finished != null)
				finished.run();
		}
	}

	@Override
	public void drop() {
		super.drop();
		// On an early exit, drop() blocks until the worker thread ends and only then runs the
		// aborted callback.
		if (!done) {
			if (worker != null) {
				try {
					worker.join();
					worker = null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (aborted != null)
				aborted.run();
		}
	}

	@Override
	public boolean allowTracking() {
		return false;
	}

	@Override
	public String toString() {
		return "WaitingStage";
	}

}
