/*
 * Decides each configured experiment's value for this install and keeps the user's random
 * assignment stable across launches. init must run before reads. Its load step pulls stored
 * assignments from preferences into experiments. Its interpreteConfig step turns the "experiment"
 * section of Resources.CONFIG into effective values in finalValues and flags in extraInfos. Its
 * save step writes experiments back. A stored -1 means the user was drawn out of the experiment; 0
 * or more is the chosen option. getInstance creates the single instance lazily.
 */
package info.zenromex.theotown.resources;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.util.SSP;

import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ExperimentManager {
    private static final String PREF_NAME = "info.zenromex.theotown.theotown.experiments";
    /**
     * Bits stored in extraInfos: FLAG_IS_NEW means the assignment was drawn during this init,
     * FLAG_PARTICIPATE means the user takes part.
     */
    private static final int FLAG_IS_NEW = 1;
    private static final int FLAG_PARTICIPATE = 2;
    
    /**
     * Stored assignment per experiment name: -1 for not participating, otherwise an option index
     * in [0, options).
     */
    private Map<String, Integer> experiments = new HashMap<String, Integer>();
    /**
     * Effective value per name, read by getValue.
     */
    private Map<String, Integer> finalValues = new HashMap<String, Integer>();
    private Map<String, Integer> extraInfos = new HashMap<String, Integer>();
    
    private static ExperimentManager instance;
    
    private ExperimentManager() {
    }
    
    /**
     * Order matters. load must fill experiments before interpreteConfig so an existing assignment
     * is reused rather than drawn again, and save comes last so fresh draws persist.
     */
    public void init() {
        load();
        interpreteConfig();
        save();
    }
    
    private void load() {
        SSP.Reader pref = new SSP(PREF_NAME).load();
        Map<String, ?> all = pref.getAll();
        if (all != null) {
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String name = entry.getKey();
                // Stored entries that are not Integers are ignored.
                if (entry.getValue() instanceof Integer) {
                    int value = (Integer)entry.getValue();
                    experiments.put(name, value);
                }
            }
        }
    }

    private void interpreteConfig() {
        JSONObject objExperiments = Resources.CONFIG.optJSONObject("experiment");
        if (objExperiments != null) {
            JSONArray arrNames = objExperiments.names();
            for (int i = 0; i < arrNames.length(); i++) {
                String name = arrNames.optString(i);
                JSONObject experiment = objExperiments.optJSONObject(name);
                if (experiment != null) {
                    boolean running = experiment.optBoolean("running", false);
                    int minVersion = experiment.optInt("min version");
                    // A missing "first version" falls back to "min version".
                    int firstVersion = experiment.optInt("first version", minVersion);
                    float testers = (float)experiment.optDouble("testers");
                    int options = experiment.optInt("options");
                    int defaultValue = experiment.optInt("default value");
                    
                    int debugValue = experiment.optInt("debug value", -1);
                    
                    // In debug builds a non-negative "debug value" overrides everything. The
                    // stored assignment is dropped, so save does not write it.
                    if (TheoTown.DEBUG && debugValue >= 0) {
                        experiments.remove(name);
                        finalValues.put(name, debugValue);
                    } else if (!running || options < 1 || minVersion > TheoTown.VERSION_CODE
                            || firstVersion > Settings.firstVersion)
                    {
                        // An experiment gets its default and loses its stored assignment if it is
                        // not running, has no options, needs a newer app than VERSION_CODE, or
                        // started after the user's first version. For example, first version 300
                        // with Settings.firstVersion 250 takes this branch.
                        experiments.remove(name);
                        finalValues.put(name, defaultValue);
                    } else {
                        boolean isNew = !experiments.containsKey(name);
                        int flags = 0;
                        if (isNew) {
                            flags |= FLAG_IS_NEW;
                            // The draw happens once per new experiment. With testers 0.2, a
                            // nextFloat of 0.13 joins and then gets nextInt(options), such as 0, 1
                            // or 2 for options 3; a nextFloat of 0.5 stores -1.
                            if (Resources.RND.nextFloat() < testers) {
                                experiments.put(name, (int)Resources.RND.nextInt(options));
                            } else {
                                experiments.put(name, -1);
                            }
                        }
                        int value = experiments.get(name);
                        String label;
                        // Non-participants get the configured default, so this path never puts -1
                        // into finalValues.
                        if (value < 0) {
                            value = defaultValue;
                            label = "Don't participate (" + value + ")";
                        } else {
                            flags |= FLAG_PARTICIPATE;
                            label = "" + value;
                        }
                        if (isNew) {
                            label += "(init)";
                        }
                        
                        finalValues.put(name, value);
                        // Flags are recorded only in this branch, so isNew is false for debug and
                        // inactive experiments.
                        extraInfos.put(name, flags);
                        
                        // Every init reports the value to analytics, the debug log and a
                        // notification tag, not only on first assignment.
                        TheoTown.analytics.logEvent("Experiment", name, label);
                        Gdx.app.debug("Experiment", name + ": " + value + (isNew ? " (init)" : ""));
                        TheoTown.notifications.sendTag("experiment " + name, "" + value);
                    }
                }
            }
        }
    }
    
    private void save() {
        SSP.Writer editor = new SSP(PREF_NAME).edit();
        // Names loaded from preferences that the config no longer mentions stay in experiments and
        // are written back too.
        for (Map.Entry<String, Integer> entry : experiments.entrySet()) {
            String name = entry.getKey();
            int value = entry.getValue();
            editor.putInt(name, value);
        }
        editor.apply();
    }
    
    /**
     * Unknown names read as 0.
     */
    public int getValue(String experimentName) {
        Integer value = finalValues.get(experimentName);
        if (value != null) {
            return value;
        } else {
            return 0;
        }
    }
    
    /**
     * Changes only the in-memory effective value. save writes experiments, so this does not
     * persist, and isParticipant is unaffected.
     */
    public void setValue(String experimentName, int value) {
        finalValues.put(experimentName, value);
    }
    
    /**
     * Reads the stored assignment, so experiments removed during init, whether debug or inactive,
     * report false.
     */
    public boolean isParticipant(String experimentName) {
        Integer value = experiments.get(experimentName);
        return value != null && value.intValue() >= 0;
    }
    
    public boolean isNew(String experimentName) {
        Integer flags = extraInfos.get(experimentName);
        return flags != null && (flags & FLAG_IS_NEW) != 0;
    }
    
    public static ExperimentManager getInstance() {
        if (instance == null) {
            instance = new ExperimentManager();
        }
        return instance;
    }
}
