/*
 * Gates the free game mode. It is available only when the "free mode" specific config sets
 * "available" and the "free mode" experiment value is 1. showDialog either runs the success
 * handler at once or, for a positive price, shows a dialog offering to buy or watch a video and
 * passes the handler on. The config is read once, when getInstance creates the single instance.
 */
package info.zenromex.theotown.resources;

import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.ui.BuyOrVideoDialog;
import info.zenromex.theotown.ui.Dialog;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class FreeModeManager {
    private JSONObject config;
    
    private static FreeModeManager instance;
    
    private FreeModeManager() {
        config = Resources.getSpecificConfig("free mode");
    }
    
    public boolean isAvailable() {
        // Both conditions are required. An experiment missing from ExperimentManager reads as 0,
        // which keeps the mode off.
        return config.optBoolean("available", false)
                && ExperimentManager.getInstance().getValue("free mode") == 1;
    }
    
    public int getPrice(int size) {
        return 0;
    }
    
    public void showDialog(int size, final Stapel2DGameContext context, final Master gui, final Setter<Stage> stageVisitor,
            final Runnable successHandler, Runnable onClose) {
        int price = getPrice(size);
        // With a price of 0 or less the handler runs directly, and onClose is never called, since
        // it is only attached to the dialog.
        if (price <= 0) {
            successHandler.run();
        } else {
            Dialog dialog = new BuyOrVideoDialog(GameMode.FREE.getIcon(), context.translate(805),
                    context.translate(1995), gui, price, successHandler, stageVisitor, context,
                    "free game mode", "free game mode");
            dialog.setOnClose(onClose);
            dialog.setVisible(true);
        }
    }
    
    public void rollback() {
        
    }
    
    public static FreeModeManager getInstance() {
        if (instance == null) {
            instance = new FreeModeManager();
        }
        return instance;
    }
}
