/*
 * Shows a scrollable grid of screenshots from a ScreenshotStore, with header tabs that switch the
 * listing mode, tap-to-vote and delete for the user's own screenshots or for any screenshot if the
 * user is an admin. enter() sizes the grid and builds the touch pane and header, then fetches.
 * Each onUpdate frame turns touch input into the scroll offset moveY, prefetches thumbnails near
 * the viewport, draws the visible tiles and tidies textures. calculateRect and getIndexAt both map
 * between a list index and a screen position using moveY, tileWidth, tileHeight and itemsPerLine.
 * Drawing and clicks lock the store's screenshot list while they index into it.
 */
package info.zenromex.theotown.stages;

import info.zenromex.theotown.backend.Backend;
import info.zenromex.theotown.backend.User;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.ScreenshotStore;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.ui.TouchPane;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.touch.TouchPoint;

import java.util.List;

public class GalleryStage extends BaseStage {
	
	/**
	 * Scratch buffer that calculateRect fills as x, y, width, height; it is reused for every tile
	 * instead of allocating one per call.
	 */
	private int[] xywh = new int[4];
	private TouchPane touchPane;
	private int lastTouchPointCount;
	/**
	 * Vertical scroll offset in pixels: 0 shows the first row under the header, negative values
	 * scroll down, and positive values mean the list is pulled past its top.
	 */
	private float moveY;
	private float moveYSpeed;
	private int itemsPerLine;
	private float whRatio;
	private int tileWidth, tileHeight;
	private int headerHeight = 30;
	private Panel header;
	private ScreenshotStore store;
	
	public GalleryStage(Stapel2DGameContext context) {
		super(context);
		this.store = new ScreenshotStore(context);
	}
	
	@Override
	public void enter() {
		super.enter();
		
		whRatio = 1.5f;

		// calculate dimensions such that images fill the whole screen width
		itemsPerLine = 1;
		// Raises the column count until one tile fits below the header. Example: client width 800,
		// height 480: with 1 column the tile is 800x533, which is not under 450, so 2 columns give
		// 400x267.
		while(true) {
			tileWidth = gui.getClientWidth() / itemsPerLine;
			tileHeight = Math.round(tileWidth / whRatio);

			if(tileHeight < gui.getHeight() - headerHeight) {
				break;
			}

			itemsPerLine++;
		}
		
		touchPane = new TouchPane(gui.getPaddingLeft(), gui.getPaddingTop(), 
				gui.getWidth(), gui.getHeight(), gui) {
			@Override
			protected void clickAt(int x, int y, TouchPoint tp) {
				// Holding the lock keeps the index from getIndexAt valid when get(i) runs;
				// getIndexAt takes the same lock again, which Java allows.
				synchronized(store.getScreenshots()) {
					int i = getIndexAt(x, y);
					if(i != -1) {
						calculateRect(xywh, i);
						// Click coordinates are passed relative to the tile's top-left corner.
						clickTile(store.getScreenshots().get(i), i, x - xywh[0], y - xywh[1], xywh[2], xywh[3]);
					}
				}
			}
		};
		
		header = new Panel(0, 0, gui.getClientWidth(), headerHeight, gui) {
			@Override
			public void draw(int parentX, int parentY) {
				Engine engine = skin.engine;
				// The header is drawn at partial transparency because tiles scroll underneath it.
				engine.setTransparency(100);
				drawNinePatch(parentX, parentY, skin.npPanel);
				engine.setTransparency(255);
				
				drawChildren(parentX, parentY);
			}
		};
		header.setPadding(2, 0, 2, 2);
		
		ElementLine line = new ElementLine(0, 2, 0, 0, header.getClientWidth(), header.getClientHeight(), header);
		
		// close button
		new Button(0, 0, 30, 30, line.getThirdPart()) {
			@Override
			public void draw(int parentX, int parentY) {
				Engine engine = skin.engine;
				engine.drawImage(Resources.IMAGE_WORLD, parentX + x, parentY + y, width, height, 0.5f, 0.5f, Resources.FRAME_CLOSE_BUTTON);
			}
			
			@Override
			protected void onClick() {
				super.onClick();
				getGameStack().pop();
			}
		};
		
		addTabButton(Resources.ICON_CLOCK, context.translate(256), line.getFirstPart(), 0);
		
		addTabButton(Resources.ICON_DISASTER_FIRE, context.translate(782), line.getFirstPart(), 2);
		
		addTabButton(Resources.ICON_HEART, context.translate(382), line.getFirstPart(), 1);
		
		store.fetch();
	}
	
	private IconButton addTabButton(int icon, String text, Gadget parent, final int mode) {
		return new IconButton(icon, text, 0, 0, 100, parent.getClientHeight(), parent) {
			@Override
			public void draw(int parentX, int parentY) {
				skin.engine.setTransparency(180);
				drawNinePatch(parentX, parentY, !isPressed() && !down ? skin.npButtonDefault : skin.npButtonDown);
				skin.engine.setTransparency(255);
				
				drawChildren(parentX, parentY);
			}
			@Override
			protected void onClick() {
				// A tap on the tab that is already active does nothing beyond the base click.
				// Switching modes resets the scroll to the top and stops any momentum.
				if(!isPressed()) {
					User user = Backend.getInstance().getUser();
					// Mode 1 needs a valid user; without one, the connection dialog is shown.
					if(user.isValid() || mode != 1) {
						store.switchMode(mode, user.getId());
						moveY = 0.0f;
						moveYSpeed = 0.0f;
					} else {
						TheoTown.facebookManager.showConnectionDialog(context);
					}
				}
				super.onClick();
			}
			
			@Override
			protected boolean isPressed() {
				return store.getMode() == mode;
			}
		};
	}
	
	@Override
	public void onUpdate() {
		updateTouchInput();
		
		engine.setColor(40, 40, 40);
		engine.drawImage(Resources.IMAGE_WORLD, 0, 0, engine.getVirtualWidth(), engine.getVirtualHeight(), Resources.FRAME_RECT);
		engine.setColor(Colors.WHITE);
		
		List<ScreenshotStore.Screenshot> screenshots = store.getScreenshots();
		synchronized(screenshots) {
			if(!screenshots.isEmpty()) {
				int prefetchAreaHeight = 100;
				for(int i = 0; i < screenshots.size(); i++) {
					ScreenshotStore.Screenshot sc = screenshots.get(i);
					calculateRect(xywh, i);
					int x = xywh[0];
					int y = xywh[1];
					int w = xywh[2];
					int h = xywh[3];
					
					// The prefetch band reaches 100 px beyond both screen edges, so thumbnails
					// start loading before they scroll in. The second pass draws only tiles that
					// actually overlap the screen.
					if(y + h >= -prefetchAreaHeight && y < gui.getHeight() + prefetchAreaHeight) {
						sc.prefetchThumbnail();
					}
				}
				
				for(int i = 0; i < screenshots.size(); i++) {
					ScreenshotStore.Screenshot sc = screenshots.get(i);
					calculateRect(xywh, i);
					int x = xywh[0];
					int y = xywh[1];
					int w = xywh[2];
					int h = xywh[3];
					
					if(y + h >= 0 && y < gui.getHeight()) {
						drawTile(sc, i, x, y, w, h);
					}
				}
				
			}
		}
		
		// Pull-to-refresh label. y = min(moveY - 50, 0), so at moveY 25 it gives y -25 and
		// transparency 255 - 127 = 128. From 50 onward the label is fully opaque just below the
		// header.
		if(moveY > 1.0f) {
			int y = Math.min((int)moveY - 50, 0);
			engine.setTransparency(255 + 255 * y / 50);
			engine.drawText(Resources.skin.fontBig, "UPDATE", 0, y + headerHeight, gui.getWidth(), 50, 0.5f, 0.5f);
			engine.setTransparency(255);
		}
		
		store.tidyTexturesUp();
	}
	
	private void updateTouchInput() {
		List<TouchPoint> tps = touchPane.getTouchPoints();
		// One finger drags the list at the finger's speed, and two or more stop it. With no touch,
		// momentum and the bounds apply.
		if(tps.size() == 1) {
			TouchPoint tp = tps.get(0);
			moveYSpeed = tp.getYSpeed() * engine.getHeightRatio();
			moveY += moveYSpeed;
		} else if(tps.size() > 1) {
			moveYSpeed = 0.0f;
		} else {
			// Releasing a single-finger drag that pulled the list more than 50 px past its top
			// triggers a new fetch.
			if(lastTouchPointCount == 1 && moveY > 50.0f) {
				store.fetch();
			}
			
			// Momentum loses 5% per frame.
			moveYSpeed *= 0.95f;
			
			moveY += moveYSpeed;
			
			// The row count comes from ceiling division, and the list may scroll until its last
			// row meets the screen bottom. Example: 7 shots, 2 per line, tile height 267, height
			// 480: -(8)/2*267 + 480 - 30 = -618.
			float minMoveY = -(store.getScreenshots().size() + itemsPerLine - 1) / itemsPerLine * tileHeight + gui.getHeight() - headerHeight;
			float hardness = 0.4f;
			
			// Springs back toward the bound by 40% of the overshoot each frame, e.g. moveY 100
			// becomes 60, then 36.
			if(moveY > 0.0f) {
				moveY *= 1.0f - hardness;
			}
			if(moveY < minMoveY) {
				moveY = (1.0f - hardness) * moveY + hardness * minMoveY;
			}
		}
		
		// Stored so the next frame can detect the moment the finger lifts.
		lastTouchPointCount = tps.size();
	}
	
	/**
	 * Row-major layout. Example: index 5 with 2 per line is column 1, row 2, so x = 400 + padding
	 * and y = 534 + moveY + header + padding.
	 */
	private void calculateRect(int[] target, int i) {
		target[0] = i % itemsPerLine * tileWidth + gui.getPaddingLeft();
		target[1] = i / itemsPerLine * tileHeight + Math.round(moveY) + headerHeight + gui.getPaddingTop();
		target[2] = tileWidth;
		target[3] = tileHeight;
	}
	
	private int getIndexAt(int x, int y) {
		// Inverse of calculateRect, using integer division for row and column.
		int row = (y - Math.round(moveY) - headerHeight) / tileHeight;
		int column = x / tileWidth;
		
		if(row < 0 || column < 0 || column >= itemsPerLine) {
			return -1;
		}
		int i = itemsPerLine * row + column;
		
		synchronized(store.getScreenshots()) {
			// A cell in the partly filled last row has no screenshot, so it yields -1.
			if(i < 0 || i >= store.getScreenshots().size()) {
				return -1;
			}
		}
		return i;
	}
	
	private void drawTile(ScreenshotStore.Screenshot sc, int i, int x, int y, int w, int h) {
		Image image = sc.getImage();
		
		// Layers: shadow, a 3 px border (marine blue for the user's own shot), the image inset 4
		// px or a gray placeholder, then a dark 14 px caption strip holding the name and rating.
		engine.drawNinePatch(Resources.IMAGE_WORLD, x, y, w, h, Resources.skin.npRectShadow);
		
		engine.setColor(sc.isMyOwn() ? Colors.MARINE_BLUE : Colors.BLACK);
		engine.drawImage(Resources.IMAGE_WORLD, x + 3, y + 3, w - 6, h - 6, Resources.FRAME_RECT);
		
		engine.setColor(Colors.WHITE);
		if(image != null) {
			drawImage(image, x + 4, y + 4, w-8, h-8);
		} else {
			engine.setColor(Colors.GRAY);
			engine.drawImage(Resources.IMAGE_WORLD, x + 4, y + 4, w-8, h-8, Resources.FRAME_RECT);
		}
		
		engine.setColor(Colors.BLACK);
		engine.setTransparency(120);
		engine.drawImage(Resources.IMAGE_WORLD, x + 4, y + h - 4 - 14, w - 8, 14, Resources.FRAME_RECT);
		engine.setTransparency(255);
		engine.setColor(Colors.WHITE);
		
		Image font = Resources.skin.fontSmall;
		engine.drawText(font, sc.getName(), x + 6, y + h - 8 - 8);
		
		String ratingText = StringFormatter.format("%,d", sc.getOverallRating());
		int ratingWidth = (int)font.getWidth(ratingText);
		
		// The rating is right-aligned, leaving 20 px at the tile's right edge for the up arrow.
		engine.drawText(font, ratingText, x + w - 4 - ratingWidth - 20, y + h - 8 - 8);
		
		// draw triangles
		int ownRating = sc.getOwnRating();
		
		// The arrow matching the user's vote turns marine blue and the opposite arrow is dimmed.
		engine.setTransparency(ownRating > 0 ? 80 : 255);
		engine.setColor(ownRating < 0 ? Colors.MARINE_BLUE : Colors.WHITE);
		drawDownArrow(x + w - 4 - ratingWidth - 30, y + h -8 - 5, 5);
		
		engine.setTransparency(ownRating < 0 ? 80 : 255);
		engine.setColor(ownRating > 0 ? Colors.MARINE_BLUE : Colors.WHITE);
		drawUpArrow(x + w - 4 - 10, y + h - 8, 5);
		engine.setTransparency(255);
		engine.setColor(Colors.WHITE);
		
		// Same condition as the delete check in clickTile.
		if(sc.isMyOwn() || Backend.getInstance().getUser().getAdmin() > 0) {
			engine.setScale(0.5f, 0.5f);
			engine.drawImage(Resources.IMAGE_WORLD, x - 4, y + 4, w, h, 1.0f, 0.0f, Resources.ICON_TRASH);
			engine.setScale(1.0f, 1.0f);
		}
		
		// Called for each drawn tile, before tidyTexturesUp runs at the end of onUpdate.
		sc.indicateUsage();
	}
	
	private void clickTile(final ScreenshotStore.Screenshot sc, int i, int x, int y, int w, int h) {
		// The vote zone is the bottom 30 px of the tile, limited to the rating and arrow area on
		// the right.
		if(y >= h - 30) {
			// vote
			String ratingText = StringFormatter.format("%,d", sc.getOverallRating());
			int ratingWidth = (int)Resources.skin.fontSmall.getWidth(ratingText);
		
			if(x > w - ratingWidth - 50) {
				User user = Backend.getInstance().getUser();
				if(user.isValid()) {
					int ownRating = sc.getOwnRating();
					if(ownRating == 0) {
						// Taps left of w - ratingWidth/2 - 24 count as a downvote and the rest as
						// an upvote. If a vote already exists, any tap in the zone clears it with
						// rate(0).
						if(x < w - ratingWidth / 2 - 24) {
							sc.rate(-1);
						} else {
							sc.rate(1);
						}
					} else {
						sc.rate(0);
					}
				} else {
					TheoTown.facebookManager.showConnectionDialog(context);
				}
			}
		}
		
		// Trash hit box: 16 px tall near the top and the rightmost 20 px.
		if(y >= 4 && y < 20 && x >= w - 20) {
			if(sc.isMyOwn() || Backend.getInstance().getUser().getAdmin() > 0) {
				// remove
				Dialog dialog = new Dialog(Resources.ICON_TRASH, context.translate(1820), context.translate(317), gui);
				dialog.addCancelButton(Resources.ICON_CANCEL, context.translate(1729));
				// sc.delete() runs only from the confirm button; cancel leaves the screenshot
				// alone.
				dialog.addButton(Resources.ICON_TRASH, context.translate(197), new Runnable() {
					@Override
					public void run() {
						sc.delete();
					}
				}, false);
				dialog.setVisible(true);
			}
		}
	}
	
	private void drawDownArrow(int x, int y, int size) {
		Drawing.drawTriangle(x - size, y, x, y + size, x + size, y, engine);
	}
	
	private void drawUpArrow(int x, int y, int size) {
		Drawing.drawTriangle(x - size, y, x + size, y, x, y - size, engine);
	}
	
	private void drawImage(Image image, int x, int y, int w, int h) {
		engine.setClipRect(x, y, w, h);
		// Cover scaling: the larger ratio fills the box and the clip rect crops the overflow.
		// Example: a 200x100 box with a 100x100 image scales by 2 and shows the centred 200x100
		// band.
		float scale = Math.max(w / image.getWidth(), h / image.getHeight());
		engine.setScale(scale, scale);
		
		engine.drawImage(image, x, y, w, h, 0.5f, 0.5f, 0);
		
		engine.setScale(1.0f, 1.0f);
		engine.resetClipping();
	}
	
	@Override
	public void leave() {
		// Frees the thumbnail textures when the stage is left; enter() fetches again on return.
		store.releaseAllTextures();
		super.leave();
	}
	
	@Override
	public void drop() {
		super.drop();
	}
	
	@Override
	public String toString() {
		return "GalleryStage";
	}
}
