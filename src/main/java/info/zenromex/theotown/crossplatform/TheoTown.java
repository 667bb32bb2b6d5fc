/*
 * Global static holder for paths, device and build information, feature flags, and the platform
 * service implementations. Nothing here assigns them, so each field stays null, zero or false
 * until code elsewhere sets it.
 */
package info.zenromex.theotown.crossplatform;

import com.badlogic.gdx.pay.PurchaseManager;

import java.io.File;

public class TheoTown {

    public static File APP_DIR;
    public static File APP_PRIVATE_DIR;
    public static File APP_SCREENSHOTS_DIR;
    public static File APP_CACHE_DIR;
    public static File APP_SD_CARD_DIR;
    
    public static String DEVICE_MODEL;
    public static String DEVICE_MANUFACTURER;
    
    public static int VERSION_CODE;
    public static String VERSION_NAME;
    
    public static String APPLICATION_ID;
    public static boolean DEBUG;
    public static boolean PREMIUM;
    public static boolean ENFORCE_IP_VALIDATION;
    public static boolean CHECK_TIME_ONLINE;
    
    /**
     * Shared code reaches platform services through these interface-typed fields, so each must be
     * assigned before first use.
     */
    public static VideoAdStage.VideoAdStageFactory videoAdStageFactory;
    public static FacebookManager facebookManager;
    public static GamesService gamesService;
    public static PurchaseManager purchaseManager;
    public static RuntimeFeatures runtimeFeatures;
    public static Analytics analytics;
    public static Notifications notifications;
    public static GameSetup gameSetup;
}
