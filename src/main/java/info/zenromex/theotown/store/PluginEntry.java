/*
 * A store list entry that shows one plugin: its preview image with badges, title, author link,
 * download count and size, a description that is cut to fit a fixed height and expands on click, a
 * rating box and action buttons. The child widgets are built lazily on the first draw. After that,
 * onUpdate re-reads the plugin's state from the ManagedPluginsController singleton to pick the
 * height, the visible buttons and the status text. Actions call that controller and then either
 * refresh this entry or run updateRunner so the owner can refresh. Author clicks go to
 * authorVisitor, and stageVisitor is handed to the purchase dialog.
 */
package info.zenromex.theotown.store;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.BuyOrVideoDialog;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.GoldButton;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.ui.RenameDialogBuilder;
import info.zenromex.theotown.ui.ScrollableTextFrame;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Predicate;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class PluginEntry extends Panel {
	/**
	 * Collapsed height in pixels. The expanded height is computed in build from the full
	 * description.
	 */
	private static final int DEFAULT_HEIGHT = 80;
	/**
	 * Each frame constant is the first frame of a store animation draft, looked up once when the
	 * class is initialized and used as a button or dialog icon.
	 */
	private static final int DOWNLOAD_FRAME = Drafts.get("$anim_store_download00", AnimationDraft.class).frames[0];
	private static final int ACTIVE_FRAME = Drafts.get("$anim_store_active00", AnimationDraft.class).frames[0];
	private static final int INACTIVE_FRAME = Drafts.get("$anim_store_inactive00", AnimationDraft.class).frames[0];
	private static final int RESTART_FRAME = Drafts.get("$anim_store_restart00", AnimationDraft.class).frames[0];
	private static final int REPORT_FRAME = Drafts.get("$anim_store_report00", AnimationDraft.class).frames[0];

	/**
	 * Store config, read for the video ad cap and the "hide reported plugins" flag.
	 */
	private JSONObject config = Resources.getSpecificConfig("store");
	
	/**
	 * Supplies the preview image for a plugin. A null result makes the image panel draw nothing at
	 * all, badges included.
	 */
	public interface ImageProvider {
		Image get(StorePlugin plugin);
	}
	
	
	private Stapel2DGameContext context;
	private Setter<Stage> stageVisitor;
	private Setter<StorePlugin> authorVisitor;
	/**
	 * Shared controller queried for every acquire, download, load, rating and report state of the
	 * plugin.
	 */
	ManagedPluginsController mpc = ManagedPluginsController.getInstance();
	private StorePlugin plugin;
	private ImageProvider imageProvider;
	private Runnable updateRunner;
	/**
	 * Set once build has run. Until then onUpdate returns at once, because the labels and buttons
	 * it touches are still null.
	 */
	private boolean initiated;
	/**
	 * Title and text are localized once in the constructor. shortText is the cut-down description
	 * computed in build.
	 */
	private String title, text, shortText;
	private Label lblTitle, lblAuthor, lblStatus, lblInfos, lblDownloaded;
	private ScrollableTextFrame lblText;
	private IconButton cmdAcquire, cmdDownload, cmdError, cmdActivate, cmdDeactivate, cmdDelete;
	/**
	 * Toggled by clicks on the description. onUpdate turns it into a height of expandedHeight or
	 * DEFAULT_HEIGHT.
	 */
	private boolean expanded = false;
	private int expandedHeight;
	private boolean expandable;
	
	/**
	 * Takes a width 4 pixels narrower than the parent's client width. No children are created
	 * here; build waits for the first draw.
	 */
	public PluginEntry(Gadget parent, StorePlugin plugin, ImageProvider imageProvider, Stapel2DGameContext context, Setter<Stage> stageVisitor, Runnable updateRunner, Setter<StorePlugin> authorVisitor) {
		super(0, 0, parent.getClientWidth() - 4, DEFAULT_HEIGHT, parent);
		this.plugin = plugin;
		this.imageProvider = imageProvider;
		this.context = context;
		this.stageVisitor = stageVisitor;
		this.updateRunner = updateRunner;
		this.authorVisitor = authorVisitor;
		
		DraftLocalizer localizer = new DraftLocalizer(context, "");
		title = localizer.localizePacked(plugin.getTitle());
		text = localizer.localizePacked(plugin.getDescription());
	}

	@Override
	public boolean parentHasToLayout() {
		return false;
	}
	
	private void build() {
		// Its height tracks the entry's client height on every update, so the row follows expand
		// and collapse.
		ElementLine hline = new ElementLine(0, 2, 0, 0, getClientWidth(), getClientHeight(), this) {
			@Override
			public void onUpdate() {
				height = PluginEntry.this.getClientHeight();
			}
		};
		hline.setPadding(2);
		
		// Square image area whose side equals the row height.
		new Panel(0, 0, hline.getClientHeight(), hline.getClientHeight(), hline.getFirstPart()) {
			@Override
			public void draw(int x, int y) {
				int px = x + this.x;
				int py = y + this.y;
				Engine engine = skin.engine;
				
				Image image = imageProvider.get(plugin);
				if (image != null) {
					// Scales the image so its shorter side spans the panel width plus a one-pixel
					// margin on each side. The image is drawn at the square's centre.
					float scale = (width + 2) / Math.min(image.getWidth(0), image.getHeight(0));
					// The current clip rectangle is saved so it can be restored after clipping to
					// the square; otherwise the badges and all later drawing would stay clipped.
					int cx = engine.getClipRectX(), cy = engine.getClipRectY();
					int cw = engine.getClipRectW(), ch = engine.getClipRectH();
					
					engine.setClipRect(px - 1, py - 1, width + 2, height + 2);
					
					engine.setScale(scale, scale);
					engine.drawImage(image, px + width / 2, py + height / 2, 0);
					engine.setScale(1, 1);
					
					engine.setClipRect(cx, cy, cw, ch);
					
					// Badges are drawn at half scale from the top-right corner, each one 13 pixels
					// left of the previous. The internal-plugin present sits rightmost and the
					// featured rank icon sits next to it.
					engine.setScale(0.5f, 0.5f);
					int iconX = width - 13;
					if (mpc.isInternalPlugin(plugin.getPluginId())) {
						engine.drawImage(Resources.IMAGE_WORLD, px + iconX, py, Resources.ICON_GOLDEN_PRESENT);
						iconX -= 13;
					}
					if (plugin.isFeatured()) {
						engine.drawImage(Resources.IMAGE_WORLD, px + iconX, py, Resources.ICON_RANK);
						iconX -= 13;
					}
					engine.setScale(1, 1);
				}
			}
		};
		
		// Column to the right of the image: the row width minus the image side minus 2 pixels of
		// spacing.
		ElementLine vline = new ElementLine(1, 2, 0, 0, hline.getClientWidth() - hline.getClientHeight() - 2, hline.getClientHeight(), hline.getFirstPart()) {
			@Override
			public void onUpdate() {
				height = hline.getClientHeight();
			}
		};
		
		ElementLine titleLine = new ElementLine(0, 2, 0, 0, vline.getClientWidth(), 12, vline.getFirstPart());
		
		lblTitle = new Label(title, 0, 0, 0, titleLine.getClientHeight(), titleLine.getFirstPart());
		
		// A black author colour is shown as dark gray. The width is set to the text width so the
		// invisible button inside covers only the name.
		lblAuthor = new Label(StringFormatter.format(context.translate(711), plugin.getAuthor()), 0, 0, 0, titleLine.getClientHeight(), titleLine.getFirstPart());
		lblAuthor.setColor(plugin.getAuthorColor().equals(Colors.BLACK) ? Colors.DARK_GRAY : plugin.getAuthorColor());
		lblAuthor.setWidth((int)lblAuthor.getTextWidth());
		lblAuthor.setFont(skin.fontSmall);
		
		// Invisible button filling the author label; a click passes the plugin to authorVisitor.
		new Button(0, 0, 0, 0, lblAuthor) {
			@Override
			protected void onClick() {
				super.onClick();
				authorVisitor.set(plugin);
			}
			
			@Override
			public void draw(int x, int y) {
				
			}
		}.setFillParent(true);
		
		// The downloads part is left out when the count is negative. Size in bytes becomes MB, for
		// example 3145728 / 1024 = 3072, then / 1024f = 3.00MB.
		lblInfos = new Label((plugin.getDownloads() >= 0 ? StringFormatter.format(context.translate(858), plugin.getDownloads()) + " | " : "") + StringFormatter.format("%.2fMB", plugin.getSize() / 1024 / 1024f), 0, 0, 0, titleLine.getClientHeight(), titleLine.getThirdPart());
		lblInfos.setFont(skin.fontSmall);
		lblInfos.setColor(Colors.GRAY);
		lblInfos.setWidth((int) lblInfos.getFont().getWidth(lblInfos.getText()));
		
		// Description text
		lblText = new ScrollableTextFrame(text, 0, 0, vline.getClientWidth() - 80, vline.getClientHeight() - 42, vline.getFirstPart()) {
			@Override
			public void onUpdate() {
				// Stays 42 pixels shorter than the column, which equals the 12-pixel title line
				// plus the 30-pixel command line.
				height = vline.getClientHeight() - 42;
			}
		};
		lblText.setShowBorder(false);
		lblText.getListBox().setPadding(0, -2, 0, 0);
		lblText.setFont(skin.fontSmall);
		lblText.setAlignment(0, 0f);
		
		// Must be computed while lblText still holds the full text. It adds the full text height
		// to the entry's non-text height (entry height minus frame client height).
		expandedHeight = lblText.getTextHeight() + getHeight() - lblText.getClientHeight();
		expandable = expandedHeight > DEFAULT_HEIGHT;
		
		// Shorten the text until it fits into the collapsed frame
		shortText = text;
		int textHeight;
		// Each pass cuts to about 1.5 times the fitting fraction, and always at least one
		// character. For example, length 400, frame 30 and text 60 give 3*400*30/60/2 = 300
		// characters. Trailing whitespace, commas and periods are stripped, and the ellipsis is
		// measured along with the text. The loop ends when the text fits or is empty.
		while((textHeight = lblText.getTextHeight()) > lblText.getClientHeight() && !shortText.isEmpty()) {
			shortText = shortText.substring(0, Math.min(shortText.length() - 1, 3 * shortText.length() * lblText.getClientHeight() / textHeight / 2));
			while(shortText.length() > 0) {
				char lastChar = shortText.charAt(shortText.length() - 1);
				if(Character.isWhitespace(lastChar) || lastChar == ',' || lastChar == '.')
					shortText = shortText.substring(0, shortText.length() - 1);
				else
					break;
			}
			lblText.setText(shortText + "...");
		}
		// The loop put the ellipsis only into the label, so shortText gets it here, and only if it
		// was actually cut.
		if(!shortText.equals(text))
			shortText += "...";
		lblText.setText(shortText);
		
		// Rating
		new Button(lblText.getWidth(), lblText.getY(), 80, lblText.getHeight() - 4, vline) {
			Label lblRating = new Label("", 0, 0, 0, 0, this), lblCount;
			{
				lblRating.fillParent();
				lblRating.setFont(skin.fontBig);
				lblRating.setColor(Colors.WHITE);
				lblRating.setAlignment(0.5f, 0.2f);
				
				lblCount = new Label("", 0, 0, 0, 0, this);
				lblCount.fillParent();
				lblCount.setFont(skin.fontDefault);
				lblCount.setColor(Colors.WHITE);
				lblCount.setAlignment(0.5f, 0.9f);
				lblCount.setScale(0.5f, 0.5f);
				
				updateText();
			}
			
			private void updateText() {
				// A positive sum gets a leading "+" and digit grouping. Zero and negative sums
				// show no plus.
				lblRating.setText((plugin.getRatingSum() > 0 ? "+" : "") + StringFormatter.format("%,d", plugin.getRatingSum()));
				lblCount.setText(StringFormatter.format(context.translate(1901), plugin.getRatingCount()));
			}
			
			@Override
			public void draw(int x, int y) {
				int px = this.x + x;
				int py = this.y + y;
				Engine engine = skin.engine;
				
				// The background is marine blue once the plugin is acquired and gray otherwise.
				engine.setColor(mpc.isAcquired(plugin.getPluginId()) ? Colors.MARINE_BLUE : Colors.GRAY);
				drawNinePatch(x, y, skin.npPanel);
				
				engine.setColor(Colors.WHITE);
				super.drawChildren(x, y);
				
				int userRating = mpc.getUserRating(plugin.getPluginId());
				boolean canRate = mpc.supportsRatings();
	
				// Vote triangles show only for acquired plugins: a down triangle on the left for
				// -1 and an up triangle on the right for +1. The cast vote is yellow, and the
				// other is dimmed to 100 alpha. Both are dimmed when ratings are unsupported.
				if(mpc.isAcquired(plugin.getPluginId())) {
					int ts = 6;
					engine.setTransparency(canRate && userRating != 1 ? 255 : 100);
					engine.setColor(userRating == -1 ? Colors.YELLOW : Colors.WHITE);
					
					int tx = px + 12, ty = py + getClientHeight() / 2 - 2;
					Drawing.drawTriangle(tx, ty + ts, tx - ts, ty, tx + ts, ty, engine);
					
					engine.setTransparency(canRate && userRating != -1 ? 255 : 100);
					engine.setColor(userRating == 1 ? Colors.YELLOW : Colors.WHITE);
	
					tx = px + getClientWidth() - 12;
					ty = py + getClientHeight() / 2 + 2;
					Drawing.drawTriangle(tx, ty - ts, tx + ts, ty, tx - ts, ty, engine);
				}
			}
			
			@Override
			public boolean isVisible() {
				return plugin.getDownloads() >= 0;
			}
			
			@Override
			protected void onClick() {
				super.onClick();
				
				if (mpc.isAcquired(plugin.getPluginId())) {
					if (mpc.supportsRatings()) {
						int userRating = mpc.getUserRating(plugin.getPluginId());
						
						// With no vote yet, the touch side picks the vote: right half +1, left
						// half -1. The touch x is scaled by the engine width ratio to match the
						// absolute x. Count and sum change locally so the labels update at once.
						if (userRating == 0) {
							int newRating = tp.getX() * skin.engine.getWidthRatio() - getAbsoluteX() > getClientWidth() / 2 ? 1 : -1;
							
							mpc.ratePlugin(plugin.getPluginId(), newRating);
							plugin.setRatingCount(plugin.getRatingCount() + 1);
							plugin.setRatingSum(plugin.getRatingSum() + newRating);
						} else {
							// Any existing vote is withdrawn by sending 0, then removed from the
							// local count and sum.
							mpc.ratePlugin(plugin.getPluginId(), 0);
							plugin.setRatingCount(plugin.getRatingCount() - 1);
							plugin.setRatingSum(plugin.getRatingSum() - userRating);
						}
						
						updateText();
					} else {
						// When ratings are unsupported, a click opens the connection dialog
						// instead.
						TheoTown.facebookManager.showConnectionDialog(context);
					}
				}
			}
		};
		
		// Toggles expansion of the description on click
		new Button(0, 0, 0, 0, lblText) {
			@Override
			public void draw(int x, int y) {
				
			}
			
			@Override
			protected void onClick() {
				super.onClick();
				
				// Collapsing is always allowed, but expanding needs text taller than the default
				// height. The height itself changes in onUpdate.
				if(expandable || expanded)
					expanded = !expanded;
			}
		}.setFillParent(true);
		
		// Buttons
		ElementLine cmdLine = new ElementLine(0, 2, 0, 0, vline.getClientWidth(), 30, vline.getThirdPart());
		
		// Never shown: onUpdate hides it on every pass.
		lblDownloaded = new Label(context.translate(1800), 0, 0, 100, 30, cmdLine.getFirstPart());
		lblDownloaded.getColor().setTo(Colors.DARK_GREEN);
		lblDownloaded.getColor().setAlpha(200);
		lblDownloaded.setAlignment(0.5f, 0.5f);
		
		cmdAcquire = new GoldButton(DOWNLOAD_FRAME, context.translate(9), 0, 0, 100, 30, cmdLine.getFirstPart()) {
			@Override
			protected void onClick() {
				super.onClick();
				// Premium users acquire at once. Others get a buy-or-video dialog whose ad cap
				// comes from the config, falling back to 1 per 60 seconds.
				if (TheoTown.PREMIUM)
					acquireAndDownload();
				else {
					BuyOrVideoDialog dialog = new BuyOrVideoDialog(DOWNLOAD_FRAME, context.translate(504),
							StringFormatter.format(context.translate(1259), title), (Master) getAbsoluteParent(),
							plugin.getPrice(),
							new Runnable() {
								@Override
								public void run() {
									acquireAndDownload();
								}
							},
							stageVisitor, context, "getplugin", "get plugin");
					BuyOrVideoDialog.configureCap("get plugin", config.optInt("download ad cap", 1), config.optInt("download ad cap seconds", 60));
					dialog.setVisible(true);
				}
			}
		};
		
		cmdDownload = new IconButton(DOWNLOAD_FRAME, context.translate(259), 0, 0, 100, 30, cmdLine.getFirstPart()) {
			@Override
			protected void onClick() {
				super.onClick();
				
				downloadOnly();
			}
		};
		
		cmdError = new IconButton(Resources.ICON_ALERT, context.translate(1685), 0, 0, 100, 30, cmdLine.getFirstPart()) {
			@Override
			protected void onClick() {
				super.onClick();
				
				showError();
			}
		};
		
		lblStatus = new Label("", 0, 0, 0, cmdLine.getClientHeight(), cmdLine.getFirstPart());
		lblStatus.setFont(skin.fontSmall);
		lblStatus.setColor(Colors.GRAY);

		// Drawn as a half-scale icon only. It hides once the plugin is reported or when the
		// download count is negative.
		new IconButton(REPORT_FRAME, "", 0, 0, 30, 30, cmdLine.getThirdPart()) {
			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				engine.setScale(0.5f, 0.5f);
				engine.drawImage(Resources.IMAGE_WORLD, this.x + x + width / 2, this.y + y + height / 2, 0, 0, 0.5f, 0.5f, REPORT_FRAME);
				engine.setScale(1, 1);
			}
			
			@Override
			protected void onClick() {
				super.onClick();
				askForReport();
			}
			
			@Override
			public boolean isVisible() {
				return super.isVisible() && !mpc.isReported(plugin.getPluginId()) && plugin.getDownloads() >= 0;
			}
		};
		
		cmdDelete = new IconButton(Resources.ICON_REMOVE, "", 0, 0, 30, 30, cmdLine.getThirdPart()) {
			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				engine.setScale(0.5f, 0.5f);
				engine.drawImage(Resources.IMAGE_WORLD, this.x + x + width / 2, this.y + y + height / 2, 0, 0, 0.5f, 0.5f, Resources.ICON_REMOVE);
				engine.setScale(1, 1);
			}

			@Override
			protected void onClick() {
				super.onClick();
				
				askForDeletion();
			}
		};

		cmdActivate = new IconButton(INACTIVE_FRAME, context.translate(1373), 0, 0, 80, 30, cmdLine.getThirdPart()) {
			@Override
			protected void onClick() {
				super.onClick();
				
				// Activate and deactivate flip the managed file's active flag and persist it with
				// saveState. They do nothing when no managed file exists.
				ManagedPluginFile mpf = mpc.getManagedPluginFile(plugin.getPluginId());
				if(mpf != null) {
					mpf.setActive(true);
					mpc.saveState();
				}
			}
		};
		
		cmdDeactivate = new IconButton(ACTIVE_FRAME, context.translate(404), 0, 0, 80, 30, cmdLine.getThirdPart()) {
			@Override
			protected void onClick() {
				super.onClick();
				
				ManagedPluginFile mpf = mpc.getManagedPluginFile(plugin.getPluginId());
				if(mpf != null) {
					mpf.setActive(false);
					mpc.saveState();
				}
			}
			
			@Override
			protected boolean isPressed() {
				// Always reports itself as pressed, so the deactivate toggle looks held down.
				return true;
			}
		};
		
		// Both toggles get the wider of the two widths, so swapping between them keeps the row
		// layout the same.
		cmdActivate.setWidth(Math.max(cmdActivate.getWidth(), cmdDeactivate.getWidth()));
		cmdDeactivate.setWidth(cmdActivate.getWidth());
		
		// This call returns at once, because initiated is set only after build; draw calls
		// onUpdate again afterwards.
		onUpdate();
	}
	
	private void showError() {
		// Only a managed file with a loading error produces the dialog; otherwise a click does
		// nothing.
		ManagedPluginFile mpf = mpc.getManagedPluginFile(plugin.getPluginId());
		if(mpf != null && mpf.getError() != null) {
			Dialog dialog = new Dialog(Resources.ICON_ALERT, context.translate(1715), context.translate(781) + "\n\n" + mpf.getError(), (Master) getAbsoluteParent());
			dialog.addCancelButton(Resources.ICON_OK, context.translate(777));
			dialog.setVisible(true);
		}
	}
	
	private void issueUpdate() {
		// Delegates to the owner, which refreshes whatever it lists.
		updateRunner.run();
	}
	
	private void askForDeletion() {
		// Deletion needs confirmation. On confirm the plugin is deleted and the owner refreshes.
		Dialog dialog = new Dialog(Resources.ICON_REMOVE, StringFormatter.format(context.translate(751), title), StringFormatter.format(context.translate(1212), title), (Master) getAbsoluteParent());
		dialog.addCancelButton(Resources.ICON_CANCEL, context.translate(1729));
		dialog.addButton(Resources.ICON_REMOVE, StringFormatter.format(context.translate(875), title), new Runnable() {
			@Override
			public void run() {
				mpc.deletePlugin(plugin.getPluginId());
				issueUpdate();
			}
		}, false);
		dialog.setVisible(true);
	}

	private void askForReport() {
		RenameDialogBuilder rdb = new RenameDialogBuilder((Master) getAbsoluteParent(), context, context.getKey());
		rdb.setOkText(context.translate(1906));
		rdb.setFilter(new Predicate<String>() {
			@Override
			public boolean apply(String value) {
				// A report needs at least 8 characters after trimming.
				return value.trim().length() >= 8;
			}
		});
		rdb.setOnOk(new RenameDialogBuilder.Consumer<String>() {
			@Override
			public void accept(String s) {
				// After sending the report, a confirmation dialog shows, and the owner refreshes
				// when it closes.
				mpc.reportPlugin(plugin.getPluginId(), s);

				Dialog dialog = new Dialog(Resources.ICON_OK, StringFormatter.format(context.translate(1802), title), StringFormatter.format(context.translate(141), title), (Master) getAbsoluteParent());
				dialog.addCancelButton(Resources.ICON_OK, context.translate(777));
				dialog.setOnClose(new Runnable() {
					@Override
					public void run() {
						issueUpdate();
					}
				});
				dialog.setVisible(true);
			}
		});
		rdb.build(REPORT_FRAME, StringFormatter.format(context.translate(2052), title), StringFormatter.format(context.translate(396), title), "").setVisible(true);
	}

	private void acquireAndDownload() {
		// The plugin is acquired before the download is started, then the entry refreshes and the
		// achievement is unlocked.
		mpc.acquireAndNotifyPlugin(plugin.getPluginId(), plugin.getRevisionId(), plugin.getVersion(), plugin.getPrice());
		mpc.downloadPlugin(plugin.getPluginId(), plugin.getRevisionId(), plugin.getVersion(), title, plugin.getSize());
		onUpdate();
		
		TheoTown.gamesService.unlockAchievement(context.translate(1377), true);
	}
	
	private void downloadOnly() {
		mpc.downloadPlugin(plugin.getPluginId(), plugin.getRevisionId(), plugin.getVersion(), title, plugin.getSize());
		onUpdate();
	}

	@Override
	public void draw(int x, int y) {
		// Builds the widgets on the first draw, then runs the first real onUpdate.
		if (!initiated) {
			build();
			initiated = true;
			onUpdate();
		}
		
		super.draw(x, y);
	}
	
	@Override
	protected void onUpdate() {
		if (!initiated) return;
		super.onUpdate();
		
		boolean isDownloaded = mpc.isDownloaded(plugin.getPluginId());
		
		// A reported plugin that is not downloaded hides itself when the config flag is set,
		// skipping all other updates.
		if(mpc.isReported(plugin.getPluginId()) && !isDownloaded && config.optBoolean("hide reported plugins", false)) {
			setVisible(false);
			return;
		}
		
		if(expanded) {
			if(getHeight() != expandedHeight)
				setHeight(expandedHeight);
		}else{
			if(getHeight() != DEFAULT_HEIGHT)
				setHeight(DEFAULT_HEIGHT);
		}
		
		boolean isDownloading = mpc.isDownloading(plugin.getPluginId());
		boolean isLoaded = mpc.isLoaded(plugin.getPluginId());
		ManagedPluginFile mpf = mpc.getManagedPluginFile(plugin.getPluginId());
		String error = mpc.getDownloadError(plugin.getPluginId());
		boolean isAcquired = mpc.isAcquired(plugin.getPluginId());
		boolean restart = mpc.requiresRestart(plugin.getPluginId());
		// True when the store version is higher than the installed one.
		boolean hasNewVersion = mpf != null && mpf.getVersion() < plugin.getVersion();
		
		String loadingError = mpf != null ? mpf.getError() : null;
		boolean hasLoadingError = loadingError != null;

		lblTitle.setWidth((int) lblTitle.getFont().getWidth(lblTitle.getText()));
		lblText.setText(expanded ? text : shortText);
		
		lblDownloaded.setVisible(false);
		// Acquire shows until owned. Download shows when the plugin is owned and either missing or
		// outdated, and not already downloading. Delete needs a managed file that is not
		// downloading.
		cmdAcquire.setVisible(!isAcquired);
		cmdDownload.setVisible((!isDownloaded || hasNewVersion) && !isDownloading && isAcquired);
		cmdError.setVisible(hasLoadingError);
		cmdActivate.setVisible(mpf != null && !mpf.isActive());
		cmdDeactivate.setVisible(mpf != null && mpf.isActive());
		cmdDelete.setVisible(mpf != null && !isDownloading);
		
		layout();
		
		// Status priority: download progress (for example 0.426 gives 42%), download error, not
		// downloaded (owned or not), not loaded, then loaded active or inactive. Suffixes for a
		// new version and a needed restart follow.
		if(isDownloading)
			lblStatus.setText(context.translate(1183) + " " + (int)(100 * mpc.getDownloadProgress(plugin.getPluginId())) + "%");
		else if(error != null)
			lblStatus.setText(context.translate(132) + error);
		else if(!isDownloaded) {
			if(isAcquired)
				lblStatus.setText(context.translate(1750));
			else
				lblStatus.setText(context.translate(987));
		}else if(!isLoaded)
			lblStatus.setText(context.translate(1763));
		else {
			if(mpf != null && mpf.isLastActive() && !hasLoadingError)
				lblStatus.setText(context.translate(478));
			else
				lblStatus.setText(context.translate(1001));
			
			// Adds a suffix when the installed version is higher than the last version recorded.
			if (mpf != null && mpf.getLastVersion() < mpf.getVersion())
				lblStatus.setText(lblStatus.getText() + " - " + context.translate(183));
		}
		
		if(hasNewVersion && !isDownloading)
			lblStatus.setText(lblStatus.getText() + " - " + context.translate(41));
		
		if(restart)
			lblStatus.setText(lblStatus.getText() + " - " + context.translate(840));
	}

	public void setSelected(boolean selected) {
		// Only collapses. Selecting never expands the entry.
		if(expanded && !selected) {
			expanded = false;
		}
	}
	
}
