/*
 * Tracks how often each purchasable feature was bought and when, and answers feature questions
 * such as whether ads show or which rank-skip feature applies. Each MyDraftResolver adds itself to
 * draftResolvers when constructed, so that list holds every resolver created in the constructor,
 * in order. init fills count and lastBought from preferences under the keys id + "_count" and id +
 * "_last", and save writes them all back. registerPurchase on any resolver updates it and
 * immediately saves every resolver. getInstance creates the single instance lazily.
 */
package info.zenromex.theotown.resources;

import info.zenromex.theotown.components.DefaultRequirement;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.draft.RankDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.util.SSP;

import java.util.ArrayList;
import java.util.List;

public class Features {
    private static final String PREF_NAME = "info.zenromex.theotown.theotown.features";
    
    private static Features instance;
    
    /**
     * Registry of all resolvers, appended to by the MyDraftResolver constructor. It must exist
     * before the first resolver is built.
     */
    private List<MyDraftResolver> draftResolvers;
    
    public final MyDraftResolver FEATURE_NO_ADS;
    public final MyDraftResolver FEATURE_MILITARY;
    public final MyDraftResolver FEATURE_AIRPORT;
    public final MyDraftResolver FEATURE_BUILDINGS00;
    public final MyDraftResolver FEATURE_BUILDINGS01;
    public final MyDraftResolver FEATURE_BUILDINGS02;
    public final MyDraftResolver FEATURE_SERVICES;
    public final MyDraftResolver FEATURE_TOURISM;
    public final MyDraftResolver FEATURE_PREMIUM;
    public final MyDraftResolver FEATURE_GET_MONEY;
    /**
     * Entry i is the feature that advances a city by i + 1 ranks, as used in getUnlockRankFeature.
     */
    public final MyDraftResolver[] FEATURE_GET_RANK;
    public final MyDraftResolver FEATURE_DONATE;
    public final MyDraftResolver FEATURE_DIAMONDS00;
    public final MyDraftResolver FEATURE_DIAMONDS01;
    public final MyDraftResolver FEATURE_DIAMONDS02;
    public final MyDraftResolver FEATURE_DIAMONDS03;
    public final MyDraftResolver FEATURE_DIAMONDS04;
    public final MyDraftResolver FEATURE_DIAMONDS05;
    public final MyDraftResolver FEATURE_DIAMONDS06;
    public final MyDraftResolver FEATURE_DIAMONDS07;
    public final MyDraftResolver FEATURE_DIAMOND_PROMOTION;
    public final MyDraftResolver FEATURE_DECO;
    public final MyDraftResolver FEATURE_SLOWSPEED;
    public final MyDraftResolver FEATURE_TIME00;
    public final MyDraftResolver FEATURE_TIME01;
    public final MyDraftResolver FEATURE_TIME02;
    public final MyDraftResolver FEATURE_SLIME00;
    public final MyDraftResolver FEATURE_FREETUNNELS00;
    public final MyDraftResolver FEATURE_FREEFASTSPEED00;
    public final MyDraftResolver FEATURE_CHRISTMAS00;
    public final MyDraftResolver FEATURE_FIREWORK00;
    public final MyDraftResolver FEATURE_VALENTINESDAY00;
    public final MyDraftResolver FEATURE_FREEDOMBUILDINGS00;
    public final MyDraftResolver FEATURE_LANDMARKS01;
    public final MyDraftResolver FEATURE_STARTER_PACK00;
    public final MyDraftResolver FEATURE_CHRISTMAS_PACK00;
    public final MyDraftResolver FEATURE_FIREWORK_PACK00;
    
    private Features() {
        // Must come before the resolver fields, because each new MyDraftResolver adds itself to
        // this list.
        draftResolvers = new ArrayList<MyDraftResolver>();
        
        FEATURE_NO_ADS = new MyDraftResolver("$feature_noads00");
        FEATURE_MILITARY = new MyDraftResolver("$feature_military00");
        FEATURE_AIRPORT = new MyDraftResolver("$feature_airport00");
        FEATURE_BUILDINGS00 = new MyDraftResolver("$feature_buildings00");
        FEATURE_BUILDINGS01 = new MyDraftResolver("$feature_buildings01");
        FEATURE_BUILDINGS02 = new MyDraftResolver("$feature_buildings02");
        FEATURE_SERVICES = new MyDraftResolver("$feature_services00");
        FEATURE_TOURISM = new MyDraftResolver("$feature_tourism00");
        FEATURE_PREMIUM = new MyDraftResolver("$feature_premium00");
        FEATURE_GET_MONEY = new MyDraftResolver("$feature_money00");
        // Ten resolvers with ids "$feature_rank00" to "$feature_rank09". i is a single digit here,
        // so "0" + i gives two digits; for example i = 3 gives "$feature_rank03".
        FEATURE_GET_RANK = new MyDraftResolver[10];
        for (int i = 0; i < FEATURE_GET_RANK.length; i++) {
            FEATURE_GET_RANK[i] = new MyDraftResolver("$feature_rank0" + i);
        }
        FEATURE_DONATE = new MyDraftResolver("$feature_donate00");
        FEATURE_DIAMONDS00 = new MyDraftResolver("$feature_diamonds00");
        FEATURE_DIAMONDS01 = new MyDraftResolver("$feature_diamonds01");
        FEATURE_DIAMONDS02 = new MyDraftResolver("$feature_diamonds02");
        FEATURE_DIAMONDS03 = new MyDraftResolver("$feature_diamonds03");
        FEATURE_DIAMONDS04 = new MyDraftResolver("$feature_diamonds04");
        FEATURE_DIAMONDS05 = new MyDraftResolver("$feature_diamonds05");
        FEATURE_DIAMONDS06 = new MyDraftResolver("$feature_diamonds06");
        FEATURE_DIAMONDS07 = new MyDraftResolver("$feature_diamonds07");
        FEATURE_DIAMOND_PROMOTION = new MyDraftResolver("$feature_diamond_promotion00");
        FEATURE_DECO = new MyDraftResolver("$feature_deco00");
        FEATURE_SLOWSPEED = new MyDraftResolver("$feature_slowspeed00");
        FEATURE_TIME00 = new MyDraftResolver("$feature_time00");
        FEATURE_TIME01 = new MyDraftResolver("$feature_time01");
        FEATURE_TIME02 = new MyDraftResolver("$feature_time02");
        FEATURE_SLIME00 = new MyDraftResolver("$feature_slime00");
        FEATURE_FREETUNNELS00 = new MyDraftResolver("$feature_freetunnels00");
        FEATURE_FREEFASTSPEED00 = new MyDraftResolver("$feature_freefastspeed00");
        FEATURE_CHRISTMAS00 = new MyDraftResolver("$feature_christmas00");
        FEATURE_FIREWORK00 = new MyDraftResolver("$feature_firework00");
        FEATURE_VALENTINESDAY00 = new MyDraftResolver("$feature_valentinesday00");
        FEATURE_FREEDOMBUILDINGS00 = new MyDraftResolver("$feature_freedombuildings00");
        FEATURE_LANDMARKS01 = new MyDraftResolver("$feature_landmarks01");
        FEATURE_STARTER_PACK00 = new MyDraftResolver("$feature_starter_pack00");
        FEATURE_CHRISTMAS_PACK00 = new MyDraftResolver("$feature_christmas_pack00");
        FEATURE_FIREWORK_PACK00 = new MyDraftResolver("$feature_firework_pack00");
    }
    
    /**
     * Keys missing from preferences load as 0 for both count and lastBought. It is synchronized
     * with save so that a load and a write on this object do not interleave.
     */
    public synchronized void init() {
        SSP.Reader pref = new SSP(PREF_NAME).load();
        for (int i = 0; i < draftResolvers.size(); i++) {
            MyDraftResolver resolver = draftResolvers.get(i);
            resolver.count = pref.getInt(resolver.id + "_count", 0);
            resolver.lastBought = pref.getLong(resolver.id + "_last", 0);
        }
        
    }
    
    /**
     * True when the top diamond packs were bought unusually often: more than 10 of DIAMONDS05, or
     * more than 2 of DIAMONDS06 or DIAMONDS07. Counts 10, 2, 2 give false; 11, 0, 0 give true. It
     * reads the counts loaded by init.
     */
    public boolean isProbablyTestUser() {
        return FEATURE_DIAMONDS05.count > 10
            || FEATURE_DIAMONDS06.count > 2
            || FEATURE_DIAMONDS07.count > 2;
    }
    
    /**
     * Writes every resolver, not only the one that changed, and applies the edit at the end.
     */
    public synchronized void save() {
        SSP.Writer editor = new SSP(PREF_NAME).edit();
        for (int i = 0; i < draftResolvers.size(); i++) {
            MyDraftResolver resolver = draftResolvers.get(i);
            editor.putInt(resolver.id + "_count", resolver.count);
            editor.putLong(resolver.id + "_last", resolver.lastBought);
        }
        editor.apply();
    }
    
    /**
     * Matches on id in registry order. Returns null when no resolver was created for that
     * feature's id.
     */
    public MyDraftResolver getResolver(FeatureDraft featureDraft) {
        for (int i = 0; i < draftResolvers.size(); i++) {
            MyDraftResolver resolver = draftResolvers.get(i);
            if (resolver.id.equals(featureDraft.id)) {
                return resolver;
            }
        }
        return null;
    }
    
    /**
     * The Settings.showAds switch is checked first. Otherwise ads show unless the no-ads feature
     * resolves to a draft that is unlocked, so a no-ads draft that cannot be found leaves ads on.
     */
    public boolean hasAds() {
        if (!Settings.showAds) {
            return false;
        }
        
        FeatureDraft hideAdsFeature = FEATURE_NO_ADS.get();
        return hideAdsFeature == null || !hideAdsFeature.isUnlocked();
    }
    
    public static Features getInstance() {
        if (instance == null) {
            instance = new Features();
        }
        return instance;
    }
    
    /**
     * Four conditions must all hold. The target must be strictly above the city's rank and at most
     * FEATURE_GET_RANK.length (10) steps away, the city's component 11 must be a
     * DefaultRequirement, and the city must not be a tutorial. From ordinal 2, target 12 passes
     * the gap test (gap 10) but target 13 fails (gap 11).
     */
    public boolean canUnlockRank(City city, RankDraft targetRank) {
        RankDraft rank = city.getRank();
        return targetRank.ordinal > rank.ordinal
                && targetRank.ordinal - rank.ordinal <= FEATURE_GET_RANK.length
                && city.getComponent(11) instanceof DefaultRequirement
                && !city.isTutorial();
    }
    
    /**
     * Checks only the rank gap, not the component or tutorial rules of canUnlockRank. From ordinal
     * 2 to target 7 the gap is 5, so FEATURE_GET_RANK[4] is used. Returns whatever that resolver's
     * get yields, or null when the gap is zero, negative or above 10.
     */
    public FeatureDraft getUnlockRankFeature(City city, RankDraft targetRank) {
        RankDraft currentRank = city.getRank();
        if (currentRank.ordinal < targetRank.ordinal && 
                targetRank.ordinal - currentRank.ordinal <= FEATURE_GET_RANK.length) {
            return FEATURE_GET_RANK[targetRank.ordinal - currentRank.ordinal - 1].get();
        } else {
            return null;
        }
    }
    
    /**
     * A non-static inner class, so each instance can register itself in the enclosing
     * draftResolvers and call the enclosing save. It keeps its own copy of the id, used as the
     * preference key prefix.
     */
    public class MyDraftResolver extends DraftResolver<FeatureDraft> {
        private String id;
        /**
         * Purchase count and last purchase time, loaded by init and persisted by save.
         */
        private int count;
        private long lastBought;
        
        private MyDraftResolver(String id) {
            super(id);
            this.id = id;
            draftResolvers.add(this);
        }
        
        /**
         * Increments count, stamps lastBought with InternetTime's current time, then persists all
         * resolvers. It is synchronized on this resolver, and the save call also locks the
         * Features instance.
         */
        public synchronized void registerPurchase() {
            count++;
            lastBought = InternetTime.getInstance().getTime();
            Features.this.save();
        }
        
        public String getId() {
            return id;
        }
        
        public int getCount() {
            return count;
        }
        
        public long getLastBought() {
            return lastBought;
        }
    }
}
