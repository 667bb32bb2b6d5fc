/*
 * Sign entry that costs nothing. Selecting it applies a SignTool whose editor opens rename
 * dialogs. A new sign gets a generated name and is added to the signs component only when the user
 * confirms. Editing rewrites an existing sign's text and offers a remove button. A custom colour
 * travels in the text as a "#" hex prefix that getSignText writes and applySignText reads back.
 * Both dialogs get size and colour buttons from buildOptions, and these change the sign at once.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.components.DefaultSigns;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Sign;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.SignStyleProvider;
import info.zenromex.theotown.tools.SignTool;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.ui.RenameDialogBuilder;
import info.zenromex.theotown.util.NameGenerator;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Hex;
import io.fenvatix.stapel2d.util.Predicate;
import io.fenvatix.stapel2d.util.Setter;

public class SelectableSign extends SelectableDraft {
	
	/**
	 * Only the id is set; the draft just identifies this entry.
	 */
	Draft draft = new Draft();

	public SelectableSign(City city) {
		super(city);
		draft.id = "sign_tool";
	}
	
	@Override
	public void select() {
		super.select();
		final Translator translator = city.getTranslator();
		city.applyComponent(new SignTool(new SignTool.SignEditor() {
			private Master getMaster() {
				// The panel's outermost parent is cast to Master to serve as the dialog owner.
				return (Master) getPanel().getAbsoluteParent();
			}
			
			private Predicate<String> getFilter() {
				return new Predicate<String>() {
					@Override
					public boolean apply(String s) {
						// Accepts any string except the empty one.
						return !s.isEmpty();
					}	
				};
			}
			
			@Override
			public void newSign(float x, float y) {
				// The sign is created up front so the option buttons can change it, but it only
				// joins the signs component (component 18) in the OK handler.
				final Sign sign = new Sign("", x, y, 0, 0);
				RenameDialogBuilder b = new RenameDialogBuilder(getMaster(), context, context.getKey());
				b.setFilter(getFilter());
				b.setOnOk(new RenameDialogBuilder.Consumer<String>() {
					@Override
					public void accept(String s) {
						applySignText(sign, s);
						((DefaultSigns) city.getComponent(18)).addSign(sign);
					}
				});
				b.setOnBuild(getOptionBuilder(sign));
				Dialog dialog = b.build(Resources.ICON_SIGN, translator.translate(524), translator.translate(1267), NameGenerator.generateFiltered());
				dialog.setVisible(true);
			}
			
			@Override
			public void editSign(final Sign sign) {
				RenameDialogBuilder b = new RenameDialogBuilder(getMaster(), context, context.getKey());
				b.setFilter(getFilter());
				b.setOnOk(new RenameDialogBuilder.Consumer<String>() {
					@Override
					public void accept(String s) {
						applySignText(sign, s);
					}
				});
				b.setOnBuild(getOptionBuilder(sign));
				// The dialog starts with getSignText, so a custom colour appears as a prefix and
				// survives an unchanged OK.
				final Dialog dialog = b.build(Resources.ICON_SIGN, translator.translate(1806), translator.translate(114), getSignText(sign));
				// Placed on the dialog's control line at that line's height; clicking removes the
				// sign from component 18 and frees the dialog.
				new IconButton(Resources.ICON_REMOVE, translator.translate(314), 0, 0, 0, dialog.getControlLine().getClientHeight(), dialog.getControlLine().getFirstPart()) {
					@Override
					protected void onClick() {
						super.onClick();
						((DefaultSigns) city.getComponent(18)).removeSign(sign);
						dialog.free();
					}
				};
				dialog.setVisible(true);
			}
		}));
	}
	
	private String getSignText(Sign sign) {
		String text = sign.getText();
		// A negative colour index marks a custom colour, which is written as "#", six hex digits
		// of red, green and blue, ":" and then the text.
		if (sign.getColorIndex() < 0) {
			Color color = sign.getColor();
			text = "#" + Hex.bin2hex(new byte[]{(byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue()}) + ":" + text;
		}
		return text;
	}
	
	private void applySignText(Sign sign, String text) {
		// A prefix is read only when the text has at least 8 characters with "#" first and ":"
		// eighth; "#00ff00:Park" sets that colour and text "Park", while "#abc" stays as literal
		// text.
		if (text.length() >= 8 && text.charAt(0) == '#' && text.charAt(7) == ':') {
			byte[] colors = Hex.hex2bin(text.substring(1, 7));
			// Masking with 0xFF turns the signed bytes back into 0 to 255.
			sign.setColor(colors[0] & 0xFF, colors[1] & 0xFF, colors[2] & 0xFF);
			sign.setText(text.substring(8));
		} else
			sign.setText(text);
	}
	
	private Setter<Dialog> getOptionBuilder(final Sign sign) {
		return new Setter<Dialog>() {
			@Override
			public void set(Dialog dialog) {
				buildOptions(sign, dialog);
			}
		};
	}
	
	private void buildOptions(final Sign sign, Dialog dialog) {
		Panel pane = dialog.getContentPane();
		// The options panel fills the space under the content pane's last child, so the pane needs
		// at least one child.
		Gadget lastChild = pane.getChild(pane.countChildren() - 1);
		// draw only draws children, so the panel adds no background of its own.
		Panel panel = new Panel(0, lastChild.getY() + lastChild.getHeight(), pane.getClientWidth(), pane.getClientHeight() - lastChild.getY() - lastChild.getHeight(), pane) {
			@Override
			public void draw(int x, int y) {
				drawChildren(x, y);
			}
		};
		// Buttons are square, with a side of at most 20 pixels or the panel height if that is
		// smaller.
		int h = Math.min(panel.getClientHeight(), 20);
		ElementLine line = new ElementLine(0, 1, 0, 0, panel.getClientWidth(), h, panel);
		
		// Font buttons go into the line's first part, one per font index; each shows "A" in its
		// font and looks pressed while the sign's size equals that index.
		for (int i = SignStyleProvider.FONTS.length - 1; i >= 0; i--) {
			Image font = SignStyleProvider.FONTS[i];
			final int size = i;
			Button cmd = new Button(0, 0, h, h, line.getFirstPart()) {
				@Override
				protected boolean isPressed() {
					return sign.getSize() == size;
				}
				
				@Override
				protected void onClick() {
					super.onClick();
					sign.setSize(size);
				}
			};
			cmd.setText("A");
			cmd.getTextLabel().setFont(font);
		}
		// Colour buttons go into the third part; each looks pressed while the sign's colour index
		// matches and sets that index on click.
		for (int i = 0; i < SignStyleProvider.COLORS.length; i++) {
			final Color color = SignStyleProvider.COLORS[i];
			final int colorIndex = i;
			new Button(0, 0, h, h, line.getThirdPart()) {
				@Override
				protected boolean isPressed() {
					return sign.getColorIndex() == colorIndex;
				}
				
				@Override
				protected void onClick() {
					super.onClick();
					sign.setColor(colorIndex);
				}
				
				@Override
				public void draw(int x, int y) {
					super.draw(x, y);
					Engine engine = skin.engine;
					engine.setColor(color);
					// The swatch is inset 4 pixels on each side, and the colour is reset to white
					// afterwards so later drawing is not tinted.
					engine.drawImage(Resources.IMAGE_WORLD, x + this.x + 4, y + this.y + 4, width - 8, height - 8, Resources.FRAME_RECT);
					engine.setColor(Colors.WHITE);
				}
			};
		}
	}
	

	@Override
	public long getPrice() {
		return 0L;
	}

	@Override
	public Draft getDraft() {
		return draft;
	}	

	@Override
	protected int getPreviewFrame() {
		return Resources.ICON_SIGN;
	}
	
	@Override
	public int getSelectIcon() {
		return Resources.ICON_SIGN;
	}

}
