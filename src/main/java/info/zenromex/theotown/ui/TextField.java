/*
 * Single-line text input that either hands off to a platform text editor from runtime features or,
 * when none is created, draws and edits its text itself. On desktop the built-in path places the
 * cursor on click. In onUpdate it also handles typing, deletion, cursor keys, Ctrl+C and Ctrl+V.
 * On other platforms a click opens the system text input dialog. A static selected id shared by
 * every TextField means at most one field is active at a time. At the end of each update the text
 * is compared with the last seen value, and onTextChange, a hook for subclasses, is called once
 * per change.
 */
package info.zenromex.theotown.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.crossplatform.RuntimeFeatures;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.key.KeyMapper;

public class TextField extends Button {

    /**
     * Source of per-instance ids; selectedId holds the active field's id, or -1 for none.
     */
    private static int idCounter;
    private static int selectedId = -1;

    private int id;
    private String text;
    private String lastText;
    private String title;
    private String hint;
    private RuntimeFeatures.TextEditor textEditor;
    /**
     * -1 means no position has been chosen yet; setActive then puts the cursor at the end.
     */
    private int cursorPosition;
    private KeyMapper keyMapper;
    /**
     * Time of the last edit or cursor move, used as the starting point of the cursor blink.
     */
    private long lastChangeMS;

    public TextField(int x, int y, int width, int height, Gadget parent, KeyMapper keyMapper) {
        super(x, y, width, height, parent);
        id = idCounter++;
        cursorPosition = -1;
        text = "";
        lastText = "";
        this.keyMapper = keyMapper;

        // May return null; every use of textEditor checks for that and falls back to the built-in
        // drawing and editing.
        textEditor = TheoTown.runtimeFeatures.createTextEditor(text, rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        // Runs the override below once textEditor exists, so the editor receives the field's
        // bounds.
        setShape(x, y, width, height);
    }

    @Override
    public void setShape(int x, int y, int width, int height) {
        super.setShape(x, y, width, height);

        if (textEditor != null)
            textEditor.setShape(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
    }

    @Override
    public void setVisible(boolean visible) {
        // Only forwards real changes, so the editor is not toggled when visibility stays the same.
        if (visible != isVisible()) {
            super.setVisible(visible);

            if (textEditor != null)
                textEditor.setVisible(visible);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public void draw(int x, int y) {
        Engine engine = skin.engine;

        // With a platform editor nothing is drawn here, not even children.
        if (textEditor == null) {
            Image font = skin.fontDefault;

            engine.setColor(Colors.LIGHT_GRAY);
            engine.drawImage(Resources.IMAGE_WORLD, this.x + x, this.y + y, width, height, Resources.FRAME_RECT);
            engine.setColor(Colors.BLACK);

            engine.setClipRect(this.x + x, this.y + y, width, height);

            engine.drawText(font, text, this.x + x + 5, this.y + y, width, height, 0, 0.5f);

            if (isActive() && Gdx.app.getType() == Application.ApplicationType.Desktop) {
                // The blink cycle is 800 ms: the cursor shows for the first 400 ms after each
                // change and is hidden for the next 400.
                if ((TimeUtils.millis() - lastChangeMS) % 800 < 400) {
                    // The cursor's x is the width of the text before the cursor, plus the same 5
                    // px left inset used for the text.
                    int cursorX = this.x + x + 5 + (int) font.getWidth(text.substring(0, cursorPosition));
                    engine.drawImage(Resources.IMAGE_WORLD, cursorX, this.y + y + 8, 1.0f, height - 16, Resources.FRAME_RECT);
                }
            }

            engine.resetClipping();

            engine.setColor(Colors.WHITE);

            drawChildren(x, y);
        }
    }

    public void setActive() {
        // An existing cursor position is kept; only an unset one (-1) moves to the end.
        if (!isActive()) {
            selectedId = id;
            if (cursorPosition < 0)
                cursorPosition = text.length();
        }
    }

    @Override
    protected void onClick() {
        if (textEditor == null) {
            if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
                if (!isActive()) {
                    selectedId = id;
                }

                Image font = skin.fontDefault;
                // The touch x is scaled by the engine's width ratio so it matches the drawing
                // coordinates used for baseX.
                float x = tp.getX() * skin.engine.getWidthRatio();
                float baseX = getAbsoluteX() + 5;
                cursorPosition = 0;
                // The cursor goes after every character whose midpoint lies left of the click;
                // e.g. with baseX 105 and two 10 px characters, a click at 112 passes the first
                // midpoint at 110 but not the second at 120, giving position 1.
                for (int i = 0; i < text.length(); i++) {
                    float w = font.getWidth(text.charAt(i));
                    if (x > baseX + w / 2)
                        cursorPosition = i + 1;
                    baseX += w;
                }
            } else {
                // Non-desktop path: the system dialog returns the whole new text, and cancel
                // leaves the text unchanged.
                Input.TextInputListener listener = new Input.TextInputListener() {
                    @Override
                    public void input(String s) {
                        text = s;
                        onTextChange();
                    }

                    @Override
                    public void canceled() {
                    }
                };
                Gdx.input.getTextInput(listener, title, text, hint);
            }
        }
    }

    @Override
    protected void onUpdate() {
        super.onUpdate();

        // Keyboard editing runs only on the built-in desktop path and only for the active field;
        // the change check at the end runs for every field.
        if (textEditor == null && Gdx.app.getType() == Application.ApplicationType.Desktop && isActive()) {
            int lastCursorPosition = cursorPosition;

            if (keyMapper.hasTypedChar()) {
                char c = keyMapper.getTypedChar();
                // Accepts printable and space characters but drops control characters and other
                // whitespace such as tab or newline, keeping the text on one line.
                if (!Character.isIdentifierIgnorable(c) && (!Character.isWhitespace(c) || Character.isSpaceChar(c))) {
                    text = text.substring(0, cursorPosition) + c + text.substring(cursorPosition);
                    cursorPosition++;
                }
            }

            boolean ctrl = keyMapper.keyDown(Input.Keys.CONTROL_LEFT) || keyMapper.keyDown(Input.Keys.CONTROL_RIGHT);
            // Repeated-hit checks let a held key keep deleting or moving.
            if (keyMapper.keyRepeatedHit(Input.Keys.BACKSPACE)) {
                if (cursorPosition > 0) {
                    text = text.substring(0, cursorPosition - 1) + text.substring(cursorPosition);
                    cursorPosition--;
                }
            }

            // Removes the character at the cursor; the cursor index stays where it is.
            if (keyMapper.keyRepeatedHit(Input.Keys.FORWARD_DEL)) {
                if (cursorPosition < text.length()) {
                    text = text.substring(0, cursorPosition) + text.substring(cursorPosition + 1);
                }
            }

            if (keyMapper.keyRepeatedHit(Input.Keys.LEFT)) {
                if (cursorPosition > 0) {
                    cursorPosition--;
                }
            }

            if (keyMapper.keyRepeatedHit(Input.Keys.RIGHT)) {
                if (cursorPosition < text.length()) {
                    cursorPosition++;
                }
            }

            if (keyMapper.keyHit(Input.Keys.HOME) && cursorPosition > 0) {
                cursorPosition = 0;
            }

            // Key code 132 jumps to the end, the counterpart of Home above.
            if (keyMapper.keyHit(132) && cursorPosition < text.length()) {
                cursorPosition = text.length();
            }

            // Copies the whole text, since there is no selection; nothing is copied when the text
            // is empty.
            if (ctrl && keyMapper.keyHit(Input.Keys.C) && !text.isEmpty()) {
                Gdx.app.getClipboard().setContents(text);
            }

            if (ctrl && keyMapper.keyHit(Input.Keys.V)) {
                String c = Gdx.app.getClipboard().getContents();
                // The clipboard may be empty
                if (c != null) {
                    text = text.substring(0, cursorPosition) + c + text.substring(cursorPosition);
                    // The cursor ends up after the pasted text.
                    cursorPosition += c.length();
                }
            }

            // Restarts the blink so the cursor is visible right after it moves.
            if (lastCursorPosition != cursorPosition)
                lastChangeMS = TimeUtils.millis();
        }

        // Called for its side effect: with a platform editor it copies the editor's current text
        // into text before the comparison.
        getText();
        // Fires onTextChange once per distinct change, whether it came from typing, pasting, the
        // platform editor or setText.
        if (!lastText.equals(text)) {
            lastChangeMS = TimeUtils.millis();
            lastText = text;
            onTextChange();
        }
    }

    @Override
    public void free() {
        super.free();

        if (textEditor != null) {
            // Keeps the editor's final text so getText still returns it after the editor is
            // disposed.
            text = textEditor.getText();
            textEditor.dispose();
            textEditor = null;
        }
    }

    public boolean isActive() {
        return selectedId == id;
    }

    @Override
    public String getText() {
        if (textEditor != null) {
            text = textEditor.getText();
            return text;
        } else {
            return text;
        }
    }

    @Override
    public void setText(String text) {
        if (textEditor != null)
            textEditor.setText(text);
        this.text = text;
        // Clamps a set cursor to the new length; an unset -1 is left alone.
        if (cursorPosition > 0)
            cursorPosition = Math.min(cursorPosition, text.length());
    }

    public void onTextChange() {
    }
}
