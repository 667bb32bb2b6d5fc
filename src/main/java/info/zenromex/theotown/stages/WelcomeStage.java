/*
 * Runs once the welcome stage is entered and shows up to three one-off dialogs before the game
 * continues: a low-storage warning, a privacy-policy notice and a choice between the classic and a
 * smooth shader. It then gives first-time players their start diamonds. TaskManager tasks decide
 * whether the privacy and shader dialogs still have to be shown. The stage pops itself off the
 * game stack as soon as no dialog is open, either at the end of enter() or later in onUpdate().
 */
package info.zenromex.theotown.stages;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.ShaderRepository;
import info.zenromex.theotown.resources.TaskManager;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.util.OSUtil;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Shader;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.File;

public class WelcomeStage extends BaseStage {

    public WelcomeStage(Stapel2DGameContext context) {
        super(context);
    }

    @Override
    public void enter() {
        super.enter();

        // warn if the storage is running out of space
        try {
            File dir = Resources.getTheoTownDir();
            if (!dir.exists())
                dir.mkdirs();
            // Usable space is reported in bytes, so two divisions by 1024 give whole mebibytes,
            // e.g. 3,221,225,472 bytes becomes 3072.
            long leftSpace = dir.getUsableSpace() / 1024 / 1024;
            // The threshold is read from the config in the same unit as leftSpace, so the warning
            // appears only when the free space is strictly below it.
            int minSpace = Resources.CONFIG.optInt("min space warning");
            if (leftSpace < minSpace) {
                Dialog dialog = new Dialog(Resources.FRAME_ZONE_OVERLOADED, context.translate(1422), StringFormatter.format(context.translate(1575), leftSpace), gui);
                dialog.addCancelButton(Resources.ICON_FORWARD, context.translate(299));
                dialog.setVisible(true);
            }
        } catch (Exception e) {
            // Any failure while checking storage is only logged, so the privacy and shader steps
            // below still run.
            TheoTown.analytics.logException("Space", e);
        }

        // are you informed about the privacy policy?
        TaskManager.Task privacyTask = TaskManager.getInstance().TASK_PRIVACY_POLICY_REVIEW;
        // The privacy notice is limited to players whose first installed version is no newer than
        // the configured "max start version".
        if (!privacyTask.isCompleted()) {
            JSONObject cfgPrivacy = Resources.CONFIG.optJSONObject("privacy");
            if (cfgPrivacy != null && Settings.firstVersion <= cfgPrivacy.optInt("max start version")) {
                Dialog dialog = new Dialog(Resources.ICON_PUBLIC, context.translate(157), context.translate(368),
                        225, 120, gui);
                // The task is completed as soon as the dialog is built, so the notice is shown
                // once whichever button the player presses, or if they press none.
                privacyTask.complete();

                dialog.addButton(Resources.ICON_EYE, context.translate(1977), new Runnable() {
                    @Override
                    public void run() {
                        TheoTown.analytics.logEvent("Privacy", "Open", "");
                        OSUtil.openPolicy();
                    }
                }, false);
                dialog.addButton(Resources.ICON_OK, context.translate(564), new Runnable() {
                    @Override
                    public void run() {
                        TheoTown.analytics.logEvent("Privacy", "Later", "");
                    }
                }, false);
                dialog.setVisible(true);
            }
        }


        // CHOOSING A SHADER
        TaskManager.Task shaderTask = TaskManager.getInstance().TASK_CHOSE_SHADER;
        if (!shaderTask.isCompleted()) {
            // Completing the task before the capability check means the shader choice is offered
            // at most once, even when the device does not qualify or building the dialog fails.
            shaderTask.complete();
            // On Android, Gdx.app.getVersion() returns the API level, so the choice is offered
            // only on Android 21 or newer with textures of at least 8192 pixels.
            if (Gdx.app.getVersion() >= 21 && Gdx.app.getType() == Application.ApplicationType.Android && Constants.MAX_TEXTURE_SIZE >= 8192) {
                try {
                    // FRAME is the first frame of the "$res13" building draft and serves as the
                    // preview image on both buttons.
                    final int FRAME = ((BuildingDraft)Drafts.ALL.get("$res13")).frames[0];
                    final int SIZE = 72;


                    // The smooth option is always the last shader in the repository.
                    final int shader = ShaderRepository.getInstance().countShaders() - 1;
                    final Shader smoothShader = ShaderRepository.getInstance().loadShader(shader, context);
                    // The shader is loaded and configured now so the preview button can draw with
                    // it, and the engine is then set back to the default blitting shader so other
                    // drawing is unaffected.
                    engine.loadShader(smoothShader);
                    engine.setShader(smoothShader);
                    Settings.shaderConfig.apply(smoothShader);
                    engine.setShader(Resources.SHADER_BLITTING_DEFAULT);

                    final Dialog dialog = new Dialog(Resources.PEOPLE_TEACHER1, context.translate(417),
                            context.translate(1764), 300, 200, gui);
                    // The preview buttons are 72 px tall while the control line expects 30, so the
                    // 42 px difference is taken from the content pane and given to the control
                    // line.
                    int addSize = SIZE - 30;
                    dialog.getContentPane().setHeight(dialog.getContentPane().getHeight() - addSize);
                    dialog.getContentPane().getChild(0).setHeight(dialog.getContentPane().getClientHeight());
                    ElementLine line = dialog.getControlLine();
                    // Moving the line up by the same amount that it grows keeps its bottom edge
                    // where it was.
                    line.setY(line.getY() - addSize);
                    line.setHeight(line.getHeight() + addSize);
                    new Button(0, 0, SIZE, SIZE, line.getThirdPart()) {
                        @Override
                        public void draw(int x, int y) {
                            super.draw(x, y);
                            Engine e = skin.engine;
                            int _x = this.x + x;
                            int _y = this.y + y;
                            e.setColor(Colors.BLACK);
                            e.drawText(skin.fontSmall, WelcomeStage.this.context.translate(62), _x, _y, width, height, 0.5f, 0.95f);
                            e.setColor(Colors.WHITE);
                            e.drawImage(Resources.IMAGE_WORLD, _x, _y, width, height, 0.5f, -1, FRAME);

                        }

                        @Override
                        protected void onClick() {
                            super.onClick();
                            TheoTown.analytics.logEvent("Shader selection", "Selected classic", "");
                            // Choosing classic sets shader 0 and clears SHADER_BLITTING_DEFAULT.
                            Settings.shader = 0;
                            Resources.SHADER_BLITTING_DEFAULT = null;
                            dialog.setVisible(false);
                        }
                    };
                    new Button(0, 0, SIZE, SIZE, line.getThirdPart()) {
                        @Override
                        public void draw(int x, int y) {
                            super.draw(x, y);
                            Engine e = skin.engine;
                            int _x = this.x + x;
                            int _y = this.y + y;
                            e.setColor(Colors.BLACK);
                            e.drawText(skin.fontSmall, WelcomeStage.this.context.translate(879), _x, _y, width, height, 0.5f, 0.95f);
                            e.setColor(Colors.WHITE);
                            // The smooth preview switches to the loaded shader only for this
                            // image, then switches back to the current default so the rest of the
                            // frame is drawn as before.
                            e.setShader(smoothShader);
                            e.drawImage(Resources.IMAGE_WORLD, _x, _y, width, height, 0.5f, -1.1f, FRAME);
                            e.setShader(Resources.SHADER_BLITTING_DEFAULT);

                        }

                        @Override
                        protected void onClick() {
                            super.onClick();
                            TheoTown.analytics.logEvent("Shader selection", "Selected smooth", "");
                            // The chosen shader index and shader become the default, and the
                            // settings are saved right away.
                            Settings.shader = shader;
                            Resources.SHADER_BLITTING_DEFAULT = smoothShader;
                            Settings.save();
                            dialog.setVisible(false);
                        }
                    };
                    dialog.setVisible(true);
                } catch (Exception e) {
                    // A failure here leaves no shader dialog, and because the task is already
                    // completed it is not offered again.
                    e.printStackTrace();
                }
            } else {
                // Unsupported devices are only counted in analytics, and the shader settings stay
                // as they are.
                TheoTown.analytics.logEvent("Shader selection", "Not supported", "");
            }
        }



        // Start diamonds go only to first-start, non-premium players who have no diamonds yet, so
        // a player who already has diamonds gets none here.
        if (Settings.isFirstStart && GameHandler.getInstance().getDiamonds() == 0 && !TheoTown.PREMIUM) {
            GameHandler.getInstance().earnDiamonds(Resources.CONFIG.optInt("start diamonds"), false);
        }

        // If none of the dialogs above opened, the stage leaves at once instead of waiting for an
        // update.
        if (!isDialogOpen())
            getGameStack().pop();
    }

    @Override
    public void onUpdate() {
        drawBackground();

        // While any dialog is still open the stage stays on the stack and keeps drawing the
        // background, and it pops on the first update after the last dialog closes.
        if (!isDialogOpen())
            getGameStack().pop();
    }

    @Override
    public String toString() {
        return "WelcomeStage";
    }
}
