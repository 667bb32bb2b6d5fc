/*
 * Overlays steering controls for the follow-car tool: a panel with a rotating wheel image and left
 * and right buttons that step the tool's pending direction. It is visible only while city
 * component 13 is a FollowCarTool. Every draw and press looks the tool up again, so the controls
 * stop acting once that component changes.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.FollowCarTool;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Panel;

public class FollowCarToolUI extends Panel {
	/**
	 * Frame indices are read once at class initialization, so these drafts must be loaded before
	 * the class is first used.
	 */
	private final static int EMEGENCY_FRAME = Drafts.get("$anim_cartool_emergency00", AnimationDraft.class).frames[0];
	private final static int CARREMOVER_FRAME = Drafts.get("$anim_cartool_carremover00", AnimationDraft.class).frames[0];
	private final static int STEERINGWHEEL_FRAME = Drafts.get("$anim_cartool_steeringwheel00", AnimationDraft.class).frames[0];
	private final static int BRAKE_FRAME = Drafts.get("$anim_cartool_brake00", AnimationDraft.class).frames[0];
	private final static int THROTTLE_FRAME = Drafts.get("$anim_cartool_throttle00", AnimationDraft.class).frames[0];
	
	private City city;
	
	public FollowCarToolUI(City city, int x, int y, int width, int height, Gadget parent) {
		super(x, y, width, height, parent);
		this.city = city;
		setTouchthrough(true);
		build();
	}
	
	private void build() {
		// Steering wheel
		Panel steeringWheel = new Panel(getClientWidth() / 2 - 100, getClientHeight() - 100, 200, 100, this) {			
			@Override
			public void draw(int x, int y) {
				FollowCarTool tool = getTool();
				if (tool == null)
					return;
				Engine engine = skin.engine;
				int px = this.x + x;
				int py = this.y + y;
				int cx = px + getClientWidth() / 2;
				// The wheel pivots at the horizontal center, three quarters of the way down the
				// panel.
				int cy = py + getClientHeight() * 3 / 4;
				final float scale = 4.0f;
				int frame = STEERINGWHEEL_FRAME;
				float[] uvs = Resources.IMAGE_WORLD.getUVCoords(frame);
				// Half extents of the frame at 4x scale.
				float w = scale * Resources.IMAGE_WORLD.getWidth(frame) / 2;
				float h = scale * Resources.IMAGE_WORLD.getHeight(frame) / 2;
				// Each direction step turns the wheel by a quarter of pi, so -1 gives -45 degrees
				// and 1 gives 45 degrees.
				float angle = tool.getPendingDir() * 0.25f * (float) Math.PI;
				float baseX0 = (float) (Math.cos(angle) * w);
				float baseY0 = (float) (Math.sin(angle) * w);
				float baseX1 = (float) (-Math.sin(angle) * h);
				float baseY1 = (float) (Math.cos(angle) * h);
				// Corners are the pivot plus or minus the rotated half-width and half-height
				// vectors. The two triangles share the diagonal from (-b0+b1) to (b0-b1) and map
				// the matching UV corners, forming one rotated quad.
				engine.drawTextureTriangle(Resources.IMAGE_WORLD.getTexture(frame), -baseX0 - baseX1 + cx, -baseY0 - baseY1 + cy, -baseX0 + baseX1 + cx, -baseY0 + baseY1 + cy, baseX0 - baseX1 + cx, baseY0 - baseY1 + cy, uvs[0], uvs[1], uvs[0], uvs[3], uvs[2], uvs[1]);
				engine.drawTextureTriangle(Resources.IMAGE_WORLD.getTexture(frame), -baseX0 + baseX1 + cx, -baseY0 + baseY1 + cy, baseX0 + baseX1 + cx, baseY0 + baseY1 + cy, baseX0 - baseX1 + cx, baseY0 - baseY1 + cy, uvs[0], uvs[3], uvs[2], uvs[3], uvs[2], uvs[1]);
				
				drawChildren(x, y);
			}
		};
		
		// Left button
		Button cmdLeft = new IconButton(Resources.ICON_PREVIOUS, "", 0, steeringWheel.getClientHeight() - 42, 42, 42, steeringWheel) {
			@Override
			protected boolean isPressed() {
				FollowCarTool tool = getTool();
				// Stays drawn as pressed while the tool is already steering fully left.
				return super.isPressed() || (tool != null && tool.getPendingDir() == -1);
			}
			
			@Override
			protected void onPress() {
				super.onPress();
				FollowCarTool tool = getTool();
				// Steps one toward the left, so 1 goes to 0 and 0 goes to -1. Pressing again at -1
				// recenters to 0.
				if (tool != null && tool.getPendingDir() != -1) {
					tool.drive(tool.getPendingDir() - 1);
				} else if (tool != null) {
					tool.drive(0);
				}
			}
		};
		cmdLeft.addSensitiveKey(29);
		cmdLeft.addSensitiveKey(21);

		
		// Right button
		Button cmdRight = new IconButton(Resources.ICON_NEXT, "", steeringWheel.getClientWidth() - 42, steeringWheel.getClientHeight() - 42, 42, 42, steeringWheel) {
			@Override
			protected boolean isPressed() {
				FollowCarTool tool = getTool();
				return super.isPressed() || (tool != null && tool.getPendingDir() == 1);
			}
			
			@Override
			protected void onPress() {
				super.onPress();
				FollowCarTool tool = getTool();
				// Mirrors the left button: steps right up to 1 and recenters when pressed at 1.
				if (tool != null && tool.getPendingDir() != 1) {
					tool.drive(tool.getPendingDir() + 1);
				} else if (tool != null) {
					tool.drive(0);
				}
			}
		};
		cmdRight.addSensitiveKey(32);
		cmdRight.addSensitiveKey(22);
	}
	
	private FollowCarTool getTool() {
		// Any other component, including null, yields null, which hides the panel and makes the
		// buttons do nothing.
		Tool tool = (Tool) city.getComponent(13);
		if (!(tool instanceof FollowCarTool))
			return null;
		return (FollowCarTool) tool;
	}

	@Override
	public boolean isVisible() {
		// Visibility follows the tool, so no explicit show or hide is needed when the tool
		// changes.
		return getTool() != null;
	}

	@Override
	public void draw(int x, int y) {
		// Has no background of its own; only the wheel panel and its buttons are drawn.
		drawChildren(x, y);				
	}
}
