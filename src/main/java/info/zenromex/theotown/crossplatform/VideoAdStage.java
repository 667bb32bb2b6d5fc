/*
 * Base stage for showing a rewarded video ad. It keeps the placement name and a handler that
 * receives one AdResult code. Each platform supplies concrete stages through VideoAdStageFactory,
 * which TheoTown exposes as videoAdStageFactory. Subclasses also implement Loadable and read
 * placement and handler directly.
 */
package info.zenromex.theotown.crossplatform;

import info.zenromex.theotown.stages.BaseStage;
import info.zenromex.theotown.util.Loadable;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;

public abstract class VideoAdStage extends BaseStage implements Loadable {

    /**
     * Placement names that are passed as the placement argument, one for each rewarded action.
     */
    public static final String EARN_MONEY = "Earn_Money";
    public static final String BUILD_TIME_BOOST = "Build_Time_Boost";
    public static final String HALF_TUNNEL_PRICE = "Half_Tunnel_Price";
    public static final String GET_RANK = "Get_Rank";
    public static final String DAILY_AWARD_DIAMONDS = "Daily_Award_Diamonds";
    public static final String IDLE_GAME_SKIP_TIME = "Idle_Game_Skip_Time";
    public static final String SKIP_BUILD_TIME = "Skip_Build_Time";
    public static final String IDLE_CASH_COLLECT = "Idle_Cash_Collect";
    public static final String REGION_UNLOCK_TIME = "Region_Unlock_Time";
    public static final String AIRPORT_UNLOCK_TIME = "Airport_Unlock_Time";
    public static final String FAST_SPEED = "Fast_Speed";
    public static final String AD_AWARD_DIAMONDS = "Ad_Award_Diamonds";
    public static final String CLEAR_LANDFILL = "Clear_Landfill";

    /**
     * Contains the result of the Ad. Can either be <ul>
     *     <li>{@link AdResult#SUCCESS}</li>
     *     <li>{@link AdResult#CANCELED}</li>
     *     <li>{@link AdResult#FAILED}</li>
     * </ul>
     */
    public interface AdResult {
        /**
         * Integer codes passed to AdResultHandler.handle; no other values are defined.
         */
        int SUCCESS = 0;
        int CANCELED = 1;
        int FAILED = 2;
    }

    public interface AdResultHandler {
        /**
         *
         * @param result the result of the Ad
         */
        void handle(int result);
    }

    /**
     * One of the placement constants above, given at construction and never changed here.
     */
    protected String placement;
    /**
     * May be replaced through setHandler after construction, so subclasses should read this field
     * when the result arrives rather than keep an earlier copy.
     */
    protected AdResultHandler handler;

    public VideoAdStage(Stapel2DGameContext context, String placement, AdResultHandler handler) {
        super(context);
        this.placement = placement;
        this.handler = handler;
    }

    public void setHandler(AdResultHandler handler) {
        this.handler = handler;
    }


    /**
     * Creates a platform-specific ad stage; loadableResult becomes the stage's handler.
     */
    public interface VideoAdStageFactory {

        public VideoAdStage create(Stapel2DGameContext context, String placement, VideoAdStage.AdResultHandler loadableResult);
    }

}
