/*
 * Generates new city maps from a seed, or by copying a square region of an existing city, and fits
 * maps with their simulation components. Seeded generation runs in a fixed order. It builds a
 * height field, picks water or land ground per tile, refines the land ground, plants trees,
 * derives slope bytes and, optionally, raises hills. The refinement, tree and hill stages each
 * split rows across worker threads that share the instance's city field. Lua generation hooks are
 * entered before these stages and left after them (phase 0), or around decoration placement (phase
 * 1), by a load/unload pair that must stay balanced.
 */
package info.zenromex.theotown.creation;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultBuildMask;
import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultDemand;
import info.zenromex.theotown.components.DefaultIdleGame;
import info.zenromex.theotown.components.DefaultInfluence;
import info.zenromex.theotown.components.DefaultPeople;
import info.zenromex.theotown.components.DefaultPower;
import info.zenromex.theotown.components.DefaultRequirement;
import info.zenromex.theotown.components.DefaultSigns;
import info.zenromex.theotown.components.DefaultSoundManager;
import info.zenromex.theotown.components.DefaultStatistics;
import info.zenromex.theotown.components.DefaultTraffic;
import info.zenromex.theotown.components.DefaultTransportation;
import info.zenromex.theotown.components.DefaultWater;
import info.zenromex.theotown.components.DefaultWeather;
import info.zenromex.theotown.components.airport.DefaultAirport;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.components.notification.DefaultNotificator;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.GroundDraft;
import info.zenromex.theotown.draft.Spawner;
import info.zenromex.theotown.draft.TreeDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.modifier.TerrainBuilder;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Ground;
import info.zenromex.theotown.map.objects.Tree;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.InternetTime;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.scripting.LuaLibrary;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.scripting.libraries.BuilderLibrary;
import info.zenromex.theotown.scripting.libraries.CityLibrary;
import info.zenromex.theotown.scripting.libraries.DraftLibrary;
import info.zenromex.theotown.scripting.libraries.TileLibrary;
import info.zenromex.theotown.terrain.FancyTerrainGenerator;
import info.zenromex.theotown.terrain.TerrainGenerator;
import info.zenromex.theotown.tools.DefaultTool;
import info.zenromex.theotown.util.IdGenerator;
import info.zenromex.theotown.util.StopWatch;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.OpenSimplexNoise;
import io.fenvatix.stapel2d.util.ProbabilitySelector;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.SimpleValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.luaj.vm2.LuaValue;

public final class CityCreator
{
    /**
     * Game context handed to every City, requirement check and Lua city library this creator
     * makes.
     */
    private Stapel2DGameContext context;
    
    /**
     * Map currently being built or copied. Worker threads and calculateNearWater read this field
     * rather than a parameter, so it must be assigned before either runs.
     */
    private City city;
    
    /**
     * Holds the context only; no map exists until one of the create methods runs.
     */
    public CityCreator(Stapel2DGameContext context)
    {
        this.context = context;
    }
    
    /**
     * Parses the seed as a number or falls back to its hash code.
     */
    private int getNumericalSeed(String seed)
    {
        // A seed of "42" or "-7" parses to that integer. Any text that is not a valid int, such as
        // "forest", uses String.hashCode instead, so the same text always yields the same Random
        // sequence.
        int result;
        try
        {
            result = Integer.parseInt(seed);
        }
        catch (NumberFormatException e)
        {
            result = seed.hashCode();
        }
        return result;
    }
    
    /**
     * Creates a city by copying a part of another map.
     * @param source The map from which to copy.
     * @param sourceX The X of the map part.
     * @param sourceY The Y of the map part.
     * @param size The size of the map.
     */
    public City create(String name, City source, int sourceX, int sourceY, int size, GameMode gameMode)
    {
        // Square map of the requested size. Only ground and trees are copied below, so buildings
        // and other tile content of the source stay behind.
        city = new City(size, size, gameMode, context);
        
        for (int y = 0; y < size; y ++)
        {
            for (int x = 0; x < size; x ++)
            {
                // Source tile at the same offset. The caller must keep sourceX + size and sourceY
                // + size within the source map.
                Tile sourceTile = source.getTile(sourceX + x, sourceY + y);
                Tile tile = city.getTile(x, y);
                
                // Makes a fresh Ground with the source's draft and frame, then copies the
                // remaining ground state, so the two maps do not share Ground objects.
                tile.ground = new Ground(sourceTile.ground.draft, sourceTile.ground.getFrame());
                tile.ground.copyFrom(sourceTile.ground);
                if (sourceTile.tree != null)
                    tile.tree = new Tree(sourceTile.tree.getDraft(), sourceTile.tree.getFrame(), x, y);
            }
        }
        
        // Recomputes water borders for the whole new map, because a cut-out region loses the
        // neighbours it had in the source.
        calculateNearWater();
        
        city.setName(name);
        city.setId(IdGenerator.generateId(16));
        city.setAuthor("");
        // The copy keeps the source's seed but gets a new random 16-character id and a fresh
        // creation time.
        city.setSeed(source.getSeed());
        city.getCityInfo().creationTime = InternetTime.getInstance().getTime();
        
        return city;
    }
    
    /**
     * Creates a full city map with ground and trees.
     */
    public synchronized City create(String name, int size, GameMode gameMode, String seed, boolean trees, boolean terrain, final Setter<Float> progress)
    {
        // Locks on the class as well as the instance, so no two CityCreator objects can generate
        // maps at the same time.
        synchronized (CityCreator.class)
        {
            System.gc();
            
            // One worker per available processor in each of the ground and tree stages.
            final int numWorkers = Runtime.getRuntime().availableProcessors();
            Gdx.app.debug("CityCreator", "Use " + numWorkers + " workers");
            
            // Every random choice below comes from this seeded generator.
            final Random rnd = new Random(getNumericalSeed(seed));
            
            StopWatch.start("Generate");
            
            TerrainGenerator generator = new FancyTerrainGenerator(size, size);
            generator.generate(rnd);
            
            // Shifts the lowest value to zero before normalizing, which leaves heights between 0
            // and maxHeight after the multiply.
            generator.add(-generator.getMinValue());
            generator.normalize();
            // Scale the maximum height with the map size
            final float maxHeight = 0.5f + 0.5f * (float)Math.sqrt(rnd.nextFloat() * size / 16f);
            generator.multiply(maxHeight);
            
            StopWatch.stop("Generate");
            
            final float maxNiveauError = 0.02f;
            final float[][] map = generator.getValues();
            // Squaring favours small ratios. A draw of 0.5 gives 0.9 * 0.25 - 0.05 = 0.175, and
            // any draw below about 0.236 is clamped to 0. The largest possible ratio is 0.85.
            float waterRatio = Math.max(0.9f * (float)Math.pow(rnd.nextFloat(), 2.0) - 0.05f, 0f);
            // Height level below which about waterRatio of the tiles lie, within a tolerance of
            // 0.02.
            final float waterNiveau = generator.getNiveau(waterRatio, maxNiveauError);
            
            // Separate auto build tiles into categories
            List<GroundDraft> waterTiles = new ArrayList<GroundDraft>();
            // Auto-build land drafts without a spawner are picked by height band below. Those with
            // a spawner compete per tile through the probability selector.
            List<GroundDraft> landTiles = new ArrayList<GroundDraft>();
            List<GroundDraft> spawnableTiles = new ArrayList<GroundDraft>();
            for (int i = 0; i < Drafts.WATER_TILES.size(); i ++)
            {
                GroundDraft draft = Drafts.WATER_TILES.get(i);
                if (draft.autoBuild)
                    waterTiles.add(draft);
            }
            for (int i = 0; i < Drafts.LAND_TILES.size(); i ++)
            {
                GroundDraft draft = Drafts.LAND_TILES.get(i);
                if (draft.autoBuild)
                {
                    if (draft.spawn == null)
                        landTiles.add(draft);
                    else
                        spawnableTiles.add(draft);
                }
            }
            
            List<TreeDraft> treeDrafts = new ArrayList<TreeDraft>();
            for (int i = 0; i < Drafts.TREES.size(); i ++)
            {
                TreeDraft draft = Drafts.TREES.get(i);
                if (draft.autoBuild)
                    treeDrafts.add(draft);
            }
            
            // Metadata is set before loadScripts because the draft library reads the city name
            // from it.
            city = new City(size, size, gameMode, context);
            city.setName(name);
            city.setId(IdGenerator.generateId(16));
            city.setAuthor("");
            city.setSeed(seed);
            city.getCityInfo().creationTime = InternetTime.getInstance().getTime();
            // The city's noise is shared by all spawner evaluations in ground, tree and decoration
            // placement.
            final OpenSimplexNoise noise = city.getNoise();
            
            // Phase 0 hooks stay active through all later stages. Every exit path, including the
            // interrupted ones, calls unloadScripts(0).
            loadScripts(city, 0);
            
            StopWatch.start("Set simple ground");
            
            for (int y = 0; y < size; y ++)
            {
                for (int x = 0; x < size; x ++)
                {
                    // Adds 1.1^(h - 1000). For h between 0 and maxHeight this term is smaller than
                    // 1e-40.
                    map[x][y] += Math.pow(1.1, map[x][y] - 1000f);
                    
                    Tile tile = city.getTile(x, y);
                    
                    GroundDraft groundDraft;
                    
                    // waterTiles and landTiles must each be non-empty here, because
                    // Random.nextInt(0) throws IllegalArgumentException.
                    if (map[x][y] < waterNiveau)
                        groundDraft = waterTiles.get(rnd.nextInt(waterTiles.size()));
                    else
                        groundDraft = landTiles.get(rnd.nextInt(landTiles.size()));
                    
                    Ground ground = new Ground(groundDraft, 0);
                    
                    tile.ground = ground;
                    // Stored height is thousandths above the water level. For example, map 0.73
                    // with niveau 0.5 gives 230, and water tiles get negative values.
                    ground.height = (short)(Math.round(1000f * (map[x][y] - waterNiveau)));
                }
            }
            
            StopWatch.stop("Set simple ground");
            
            // The simple ground pass is worth 0.2 of the progress bar. Each later stage adds
            // another 0.2.
            progress.set(0.2f);
            
            StopWatch.start("Set fancy ground");
            
            // Precalculate the non-legacy spawners
            if (!spawnableTiles.isEmpty())
            {
                // Evaluates each non-legacy ground spawner once at the origin, on this thread,
                // before workers start calling it concurrently.
                for (int i = 0; i < spawnableTiles.size(); i ++)
                {
                    GroundDraft d = spawnableTiles.get(i);
                    if (!d.spawn.isLegacy())
                        d.spawn.evaluate(noise, 0, 0, 0);
                }
            }
            
            // Set the ground
            
            List<Thread> workers = new ArrayList<Thread>();
            
            for (int i = 0; i < numWorkers; i ++)
            {
                final int workerId = i;
                // Each worker fills a contiguous band of rows. Only the tiles in its own rows are
                // written, so the bands do not overlap.
                Thread worker = new Thread()
                {
                    @Override
                    public void run()
                    {
                        ProbabilitySelector<GroundDraft> groundSelector = new ProbabilitySelector<GroundDraft>();
                        
                        // Ceiling division. For size 100 and 8 workers each band is 13 rows, and
                        // the last worker covers 91 to 99. For small maps, trailing workers get
                        // empty ranges.
                        int sizePerWorker = (size + numWorkers - 1) / numWorkers;
                        int startY = sizePerWorker * workerId;
                        int endY = Math.min(startY + sizePerWorker, size);
                        
                        // The interrupt check lets the joining thread stop workers between rows.
                        for (int y = startY; y < endY && !Thread.currentThread().isInterrupted(); y ++)
                        {
                            // Only the worker starting at row 0 reports progress, scaling from 0.2
                            // toward 0.4 over its own band as an estimate for the whole stage.
                            if (startY == 0)
                                progress.set(0.2f + 0.2f * y / (float)endY);
                            
                            for (int x = 0; x < size; x ++)
                            {
                                Tile tile = city.getTile(x, y);
                                Ground ground = tile.ground;
                                
                                if (map[x][y] >= waterNiveau)
                                {
                                    // Land height as a fraction of the span above water. The 0.001
                                    // keeps the divisor non-zero when maxHeight equals
                                    // waterNiveau. For example, map 0.9, niveau 0.3 and maxHeight
                                    // 1.5 give 0.6 / 1.201 ≈ 0.50, which falls in the band above
                                    // 0.25.
                                    float normalizedHeight = (map[x][y] - waterNiveau) / (maxHeight - waterNiveau + 0.001f);
                                    
                                    // Bands pick land draft 3, 0, 1 and 2 from highest to lowest,
                                    // in list order. Index 3 is used only when at least four land
                                    // drafts exist, but indices 0 to 2 are always required.
                                    if (normalizedHeight > 0.75 && landTiles.size() > 3)
                                        ground.draft = landTiles.get(3);
                                    else if (normalizedHeight > 0.5f)
                                        ground.draft = landTiles.get(0);
                                    else if (normalizedHeight > 0.25f)
                                        ground.draft = landTiles.get(1);
                                    else
                                        ground.draft = landTiles.get(2);
                                    
                                    // Spawner evaluation may fail
                                    if (!spawnableTiles.isEmpty())
                                    {
                                        try
                                        {
                                            // The height-band draft enters with weight 1, next to
                                            // each spawner's weight at this tile's position and
                                            // height. The selector result replaces the band draft
                                            // when it has one.
                                            groundSelector.insert(ground.draft, 1f);
                                            
                                            for (int i = 0; i < spawnableTiles.size(); i ++)
                                            {
                                                GroundDraft d = spawnableTiles.get(i);
                                                groundSelector.insert(d, d.spawn.evaluate(noise, x, y, ground.height));
                                            }
                                            
                                            if (groundSelector.hasResult())
                                                ground.draft = groundSelector.getResult();
                                            
                                            groundSelector.clear();
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                
                                // Every tile, water included, gets a random frame within its final
                                // draft's frame count.
                                ground.setFrame(rnd.nextInt(ground.draft.frames.length));
                            }
                        }
                    }
                };
                worker.start();
                workers.add(worker);
            }
            
            try
            {
                
                // Waits for all ground workers. Trees, normals and hills all read the finished
                // ground.
                for (Thread worker : workers)
                    worker.join();
            }
            catch (InterruptedException e)
            {
                // If the creating thread is interrupted, every worker is interrupted and awaited,
                // the phase 0 hooks are left, and null is returned. Callers must expect null from
                // this method.
                for (Thread worker : workers)
                    worker.interrupt();
                try
                {
                    for (Thread worker : workers)
                        worker.join();
                }
                catch (InterruptedException e2)
                {
                    e2.printStackTrace();
                }
                unloadScripts(0);
                return null;
            }
            
            // Water borders are computed only after all workers have settled the final drafts.
            calculateNearWater();
            
            StopWatch.stop("Set fancy ground");
            progress.set(0.4f);
            StopWatch.start("Add trees");
            
            // Precalculate the non-legacy spawners
            if (!treeDrafts.isEmpty())
            {
                // Same single-threaded warm-up of non-legacy tree spawners as for ground, done
                // even when trees are disabled.
                for (int i = 0; i < treeDrafts.size(); i ++)
                {
                    TreeDraft d = treeDrafts.get(i);
                    if (!d.spawn.isLegacy())
                        d.spawn.evaluate(noise, 0, 0, 0);
                }
            }
            
            // Add trees
            if (trees && !treeDrafts.isEmpty())
            {
                List<Thread> treeWorkers = new ArrayList<Thread>();
                
                for (int i = 0; i < numWorkers; i ++)
                {
                    final int workerId = i;
                    Thread worker = new Thread()
                    {
                        @Override
                        public void run()
                        {
                            ProbabilitySelector<TreeDraft> treeSelector = new ProbabilitySelector<TreeDraft>();
                            
                            int sizePerWorker = (size + numWorkers - 1) / numWorkers;
                            int startY = sizePerWorker * workerId;
                            int endY = Math.min(startY + sizePerWorker, size);
                            
                            for (int y = startY; y < endY && !Thread.currentThread().isInterrupted(); y ++)
                            {
                                if (startY == 0)
                                    progress.set(0.4f + 0.2f * y / (float)endY);
                                
                                for (int x = 0; x < size; x ++)
                                {
                                    Tile tile = city.getTile(x, y);
                                    Ground ground = tile.ground;
                                    
                                    // Water tiles never get trees, and a tile is visited once, so
                                    // at most one tree is placed per tile.
                                    if (!ground.isWater())
                                    {
                                        int h = ground.height;
                                        
                                        for (int i = 0; i < treeDrafts.size(); i ++)
                                        {
                                            TreeDraft treeDraft = treeDrafts.get(i);
                                            
                                            // Legacy tree spawners are not used on fancy ground
                                            if (treeDraft.spawn.isLegacy() && ground.draft.spawn != null)
                                                continue;
                                            
                                            float p = treeDraft.spawn.evaluate(noise, x, y, h);
                                            treeSelector.insert(treeDraft, p);
                                        }
                                        
                                        // A tree is planted only if the selector has a candidate
                                        // and its effective probability beats a fresh random draw.
                                        // Otherwise the tile stays bare.
                                        if (treeSelector.hasResult() && treeSelector.getEffectiveProbability() > rnd.nextFloat())
                                        {
                                            TreeDraft treeDraft = treeSelector.getResult();
                                            // Frames are grouped per tree variant. For example, 8
                                            // frames with 2 per tree give 4 variants.
                                            int treeCount = treeDraft.frames.length / treeDraft.framesPerTree;
                                            
                                            int selectedTree;
                                            
                                            Spawner spawner = treeDraft.spawn;
                                            if (spawner.isLegacy())
                                            {
                                                // For legacy spawners the variant follows height
                                                // across the spawner's band. For example, h 120,
                                                // spawner height 100 and radius 50 give alpha = 70 /
                                                // 100.1 ≈ 0.70. With a jitter draw of 0.5 and 4
                                                // variants, floor(0.70 * 4) selects variant 2.
                                                float alpha = Math.min((h - spawner.getHeight() + spawner.getRadius()) / (spawner.getRadius() * 2.0f + 0.1f), 1.0f);
                                                
                                                selectedTree = (int)Math.floor((alpha - 0.2f + 0.4f * rnd.nextFloat()) * treeCount);
                                                // Clamps the jittered index into 0 to treeCount - 1,
                                                // since alpha - 0.2 can go negative and alpha + 0.2
                                                // can exceed 1.
                                                selectedTree = Math.max(Math.min(selectedTree, treeCount - 1), 0);
                                            }
                                            else
                                            {
                                                // Non-legacy spawners pick a variant uniformly at
                                                // random.
                                                selectedTree = rnd.nextInt(treeCount);
                                            }
                                            
                                            tile.tree = new Tree(treeDraft, selectedTree, x, y);
                                        }
                                        
                                        // Clearing per tile keeps candidates from one tile out of
                                        // the next one's choice.
                                        treeSelector.clear();
                                    }
                                }
                            }
                        }
                    };
                    worker.start();
                    treeWorkers.add(worker);
                }
                
                try
                {
                    for (Thread worker : treeWorkers)
                        worker.join();
                }
                catch (InterruptedException e)
                {
                    for (Thread worker : treeWorkers)
                        worker.interrupt();
                    try
                    {
                        for (Thread worker : treeWorkers)
                            worker.join();
                    }
                    catch (InterruptedException e2)
                    {
                        e2.printStackTrace();
                    }
                    unloadScripts(0);
                    return null;
                }
            }
            
            StopWatch.stop("Add trees");
            progress.set(0.6f);
            StopWatch.start("Apply normals");
            
            for (int y = 0; y < size; y ++)
            {
                for (int x = 0; x < size; x ++)
                {
                    Tile tile = city.getTile(x, y);
                    Ground ground = tile.ground;
                    
                    // Slope is the backward difference to the left or upper neighbour. On the
                    // first column or row it is a forward difference taken from the height field,
                    // so the map must be at least 2 tiles wide. For example, 230 against a left
                    // neighbour of 180 gives 50.
                    int hDX = x > 0 ? (tile.ground.height - city.getTile(x - 1, y).ground.height) : (Math.round(1000f * (map[x + 1][y] - waterNiveau)) - ground.height);
                    int hDY = y > 0 ? (tile.ground.height - city.getTile(x, y - 1).ground.height) : (Math.round(1000f * (map[x][y + 1] - waterNiveau)) - ground.height);
                    
                    // Clamping to -50..50 keeps the value in byte range without wrap-around.
                    ground.heightDX = (byte)Math.min(Math.max(hDX, -50), 50);
                    ground.heightDY = (byte)Math.min(Math.max(hDY, -50), 50);
                }
            }
            
            for (int y = 0; y < size; y ++)
            {
                // Applies a 1-2-1 blur along each row. For example, 10, 20 and 30 give (10 + 40 +
                // 30) / 4 = 20. Values are updated in place, so the left neighbour used is already
                // blurred. Edge columns are left unchanged.
                for (int x = 1; x < size - 1; x ++)
                    city.getTile(x, y).ground.heightDX = (byte)((city.getTile(x - 1, y).ground.heightDX + 2 * city.getTile(x, y).ground.heightDX + city.getTile(x + 1, y).ground.heightDX) / 4);
            }
            for (int y = 1; y < size - 1; y ++)
            {
                for (int x = 0; x < size; x ++)
                    city.getTile(x, y).ground.heightDX = (byte)((city.getTile(x, y - 1).ground.heightDX + 2 * city.getTile(x, y).ground.heightDX + city.getTile(x, y + 1).ground.heightDX) / 4);
            }
            
            StopWatch.stop("Apply normals");
            progress.set(0.8f);
            
            if (terrain)
            {
                StopWatch.start("Build hills");
                
                List<Thread> hillWorkers = new ArrayList<Thread>();
                // Hill bands are at least 26 rows tall, so fewer workers than processors may run.
                // For example, size 100 on 8 processors gives bands of 26 rows and 4 workers.
                final int workerSize = Math.max((size + numWorkers - 1) / numWorkers, 26);
                
                for (int i = 0; i < (size + workerSize - 1) / workerSize; i ++)
                {
                    final int workerId = i;
                    Thread worker = new Thread()
                    {
                        @Override
                        public void run()
                        {
                            // Each hill worker has its own modifier and terrain builder, so
                            // targets queued by one worker never mix with another's.
                            CityModifier m = new CityModifier(city);
                            TerrainBuilder terrainBuilder = m.getTerrainBuilder();
                            
                            int startY = workerId * workerSize;
                            int endY = Math.min(startY + workerSize, size);
                            
                            for (int y = startY; y < endY && !Thread.currentThread().isInterrupted(); y ++)
                            {
                                if (startY == 0)
                                    progress.set(0.8f + 0.2f * y / (float)(endY));
                                
                                for (int x = 0; x < size; x ++)
                                {
                                    // Each 200 stored-height units become one terrain step. For
                                    // example, 450 gives 2. Water and low land give 0 or less and
                                    // are skipped.
                                    int h = city.getTile(x, y).ground.height / 200;
                                    
                                    if (h > 0)
                                    {
                                        terrainBuilder.addTarget(x, y, h);
                                        // A target is applied only if the builder calculates it as
                                        // buildable. Otherwise it is discarded so it cannot carry
                                        // into the next tile.
                                        terrainBuilder.calculate();
                                        
                                        if (terrainBuilder.isBuildable())
                                            terrainBuilder.apply();
                                        else
                                            terrainBuilder.clear();
                                    }
                                }
                            }
                        }
                    };
                    worker.start();
                    hillWorkers.add(worker);
                }
                
                try
                {
                    for (Thread worker : hillWorkers)
                        worker.join();
                }
                catch (InterruptedException e)
                {
                    for (Thread worker : hillWorkers)
                        worker.interrupt();
                    try
                    {
                        for (Thread worker : hillWorkers)
                            worker.join();
                    }
                    catch (InterruptedException e2)
                    {
                        e2.printStackTrace();
                    }
                    unloadScripts(0);
                    return null;
                }
                
                StopWatch.stop("Build hills");
                StopWatch.start("Smooth hills");
                
                // Smoothing runs on this thread alone, after all hill workers have finished,
                // because it reads neighbouring tiles across band borders.
                CityModifier m = new CityModifier(city);
                TerrainBuilder terrainBuilder = m.getTerrainBuilder();
                
                for (int y = 0; y < size; y ++)
                {
                    for (int x = 0; x < size; x ++)
                    {
                        Tile tile = city.getTile(x, y);
                        int upDirs = tile.ground.getUpDirs();
                        
                        // Looks only at tiles sloping up in exactly one direction. If the
                        // neighbour on either side along that axis slopes up in the opposite
                        // single direction, the tile is flattened to its base terrain height, when
                        // the builder allows it.
                        if (Direction.countDirections(upDirs) == 1)
                        {
                            int nx = x + Direction.differenceX(upDirs);
                            int ny = y + Direction.differenceY(upDirs);
                            
                            if (city.isValid(nx, ny) && city.getTile(nx, ny).ground.getUpDirs() == Direction.opposite(upDirs))
                            {
                                terrainBuilder.addTarget(x, y, tile.ground.getBaseTerrainHeight());
                                terrainBuilder.calculate();
                                if (terrainBuilder.isBuildable())
                                    terrainBuilder.apply();
                                else
                                    terrainBuilder.clear();
                                
                            }
                            
                            nx = x - Direction.differenceX(upDirs);
                            ny = y - Direction.differenceY(upDirs);
                            
                            if (city.isValid(nx, ny) && city.getTile(nx, ny).ground.getUpDirs() == Direction.opposite(upDirs))
                            {
                                terrainBuilder.addTarget(x, y, tile.ground.getBaseTerrainHeight());
                                terrainBuilder.calculate();
                                if (terrainBuilder.isBuildable())
                                    terrainBuilder.apply();
                                else
                                    terrainBuilder.clear();
                                
                            }
                        }
                    }
                }
                
                StopWatch.stop("Smooth hills");
            }
            
            // Leaves the phase 0 hooks on the normal path. The interrupted paths above do the same
            // before returning null.
            unloadScripts(0);
        }
        
        return city;
    }
    
    /**
     * Places spawnable buildings on empty tiles using phase 1 hooks. It takes both locks, like
     * create, and is reentrant when reached from prepareCity.
     */
    private synchronized void placeDecorations(City city)
    {
        synchronized (CityCreator.class)
        {
            loadScripts(city, 1);
            
            final List<BuildingDraft> decos = new ArrayList<BuildingDraft>();
            for (int i = 0; i < Drafts.BUILDINGS.size(); i ++)
            {
                BuildingDraft draft = Drafts.BUILDINGS.get(i);
                
                // Candidates are buildings with a spawner whose requirement is absent or already
                // met by this city.
                if (draft.spawn != null && (!draft.hasRequirement() || draft.getRequirement().isFulfilled(city, context)))
                    decos.add(draft);
            }
            
            if (!decos.isEmpty())
            {
                // Uses the shared Resources random generator rather than the map seed.
                final ProbabilitySelector<BuildingDraft> selector = new ProbabilitySelector<>(Resources.RND);
                final CityModifier m = new CityModifier(city);
                final OpenSimplexNoise noise = city.getNoise();
                
                for (int y = 0; y < city.getHeight(); y ++)
                {
                    for (int x = 0; x < city.getWidth(); x ++)
                    {
                        Tile tile = city.getTile(x, y);
                        Ground ground = tile.ground;
                        int height = ground.height;
                        
                        // Tiles that already hold a building are skipped, including tiles covered
                        // by a decoration placed earlier in this scan.
                        if (tile.building == null)
                        {
                            float overallP = 1f;
                            
                            for (int i = 0; i < decos.size(); i ++)
                            {
                                BuildingDraft draft = decos.get(i);
                                
                                float p = draft.spawn.evaluate(noise, x, y, height);
                                
                                // Only candidates with positive weight that fit at this tile enter
                                // the selector and the combined chance.
                                if (p > 0f && m.isBuildable(draft, x, y))
                                {
                                    selector.insert(draft, p);
                                    overallP *= 1f - p;
                                }
                            }
                            
                            // Chance that at least one candidate would spawn. For example, weights
                            // 0.2 and 0.5 give 1 - 0.8 * 0.5 = 0.6.
                            overallP = 1f - overallP;
                            
                            if (selector.hasResult() && overallP > Resources.RND.nextFloat())
                                m.build(selector.getResult(), x, y, -1);
                            
                            selector.clear();
                        }
                    }
                }
            }
            
            unloadScripts(1);
        }
    }
    
    /**
     * Libraries loaded by loadScripts and still loaded. unloadScripts empties this list, so every
     * load must be followed by exactly one unload.
     */
    private List<LuaLibrary> luaLibraries = new ArrayList<>();
    
    private void loadScripts(City city, int phase)
    {
        ScriptingEnvironment env = ScriptingEnvironment.getInstance();
        
        // City, tile and builder libraries are created for this specific map and added to any
        // entries already in the list.
        luaLibraries.add(new CityLibrary(context, null, city));
        luaLibraries.add(new TileLibrary(city));
        luaLibraries.add(new BuilderLibrary(city));
        
        for (int i = 0; i < luaLibraries.size(); i++)
            env.loadLibrary(luaLibraries.get(i));
        
        // Tells the draft library which city is being generated before the generation hook runs.
        env.getLibrary(DraftLibrary.class).setCityName(city.getName());
        
        // Runs the Lua enterCityGeneration hook with the phase, 0 for terrain and 1 for
        // decorations.
        env.callMethodOnce("enterCityGeneration", LuaValue.valueOf(phase));
    }
    
    private void unloadScripts(int phase)
    {
        ScriptingEnvironment env = ScriptingEnvironment.getInstance();
        
        // The leave hook runs while the city libraries are still loaded, so scripts can use them
        // one last time.
        env.callMethodOnce("leaveCityGeneration", LuaValue.valueOf(phase));
        
        for (int i = 0; i < luaLibraries.size(); i++)
            env.unloadLibrary(luaLibraries.get(i));
        luaLibraries.clear();
    }
    
    /**
     * Restores the default settings of a city.
     */
    public void resetCity(City city)
    {
        // Reads the elapsed day count before the date component is replaced. This expects
        // component 1 to be a DefaultDate, and any other type throws ClassCastException.
        long day = ((DefaultDate)city.getComponent(1)).getAbsoluteDay();
        
        // Influence, people, power, water, requirement and idle-game components are not replaced
        // here and keep their state.
        city.applyComponent(new DefaultDate());
        city.applyComponent(new DefaultDemand());
        city.applyComponent(new DefaultManagement(city));
        city.applyComponent(new DefaultBudget(city.getGameMode().getMoneyAtStart()));
        city.applyComponent(new DefaultNotificator(city));
        city.applyComponent(new DefaultCatastrophe(city));
        city.applyComponent(new DefaultWeather());
        city.setDefaultTool(new DefaultTool());
        city.applyComponent(city.getDefaultTool());
        city.applyComponent(new DefaultBuildMask());
        city.applyComponent(new DefaultSoundManager());
        city.applyComponent(new DefaultTransportation());
        city.applyComponent(new DefaultStatistics());
        city.applyComponent(new DefaultSigns());
        city.applyComponent(new DefaultAirport(city));
        
        // Clears the last simulation time and resets view, zoom, experience and rotation to their
        // starting values.
        city.setLastSimulationTimestamp(0L);
        city.setViewToCenter();
        city.setScale(0.5f);
        city.setXp(0);
        city.setRotation(0);
        
        city.getCityInfo().creationTime = InternetTime.getInstance().getTime();
        
        ((DefaultTraffic)city.getComponent(7)).reset();
        city.applyComponent(new DefaultTraffic());
        
        // Shifts each building's day-based timing back by the old day count, so it lines up with
        // the restarted date.
        for (Building building : city.getBuildings())
            building.applyDayTimeShift(-day);
        
        // Prepares the city with a progress sink that ignores updates.
        city.prepare(new Setter<Float>()
        {
            @Override
            public void set(Float value)
            {
            }
        });
    }
    
    /**
     * Prepares a city for use: Creates components and places decos if requested.
     */
    public synchronized void prepareCity(City city, Setter<Float> progress, boolean decos)
    {
        // Installs a full set of default components, replacing any with the same role. The default
        // tool is registered both as the city's tool and as a component.
        city.applyComponent(new DefaultDate());
        city.applyComponent(new DefaultInfluence(city.getWidth(), city.getHeight()));
        city.applyComponent(new DefaultPeople());
        city.applyComponent(new DefaultDemand());
        city.applyComponent(new DefaultManagement(city));
        city.applyComponent(new DefaultTraffic());
        city.applyComponent(new DefaultBudget(city.getGameMode().getMoneyAtStart()));
        city.applyComponent(new DefaultPower());
        city.applyComponent(new DefaultWater());
        city.applyComponent(new DefaultNotificator(city));
        city.applyComponent(new DefaultRequirement());
        city.applyComponent(new DefaultCatastrophe(city));
        city.applyComponent(new DefaultWeather());
        city.setDefaultTool(new DefaultTool());
        city.applyComponent(city.getDefaultTool());
        city.applyComponent(new DefaultBuildMask());
        city.applyComponent(new DefaultSoundManager());
        city.applyComponent(new DefaultTransportation());
        city.applyComponent(new DefaultStatistics());
        city.applyComponent(new DefaultSigns());
        city.applyComponent(new DefaultAirport(city));
        city.applyComponent(new DefaultIdleGame(city));
        
        city.setViewToCenter();
        
        // Decorations are placed before prepare, so preparation sees them.
        if (decos)
            placeDecorations(city);
        
        city.prepare(progress);
    }
    
    /**
     * Prepares a city for simulation, but uses dummy components for faster simulation
     */
    public void prepareDummyCity(City city)
    {
        // Most components are dummy versions. Date, demand, build mask and sound manager keep
        // their default implementations.
        city.applyComponent(new DefaultDate());
        city.applyComponent(new DummyInfluence());
        city.applyComponent(new DummyManagement());
        city.applyComponent(new DummyTraffic());
        city.applyComponent(new DummyBudget());
        city.applyComponent(new DummyPower());
        city.applyComponent(new DummyWater());
        city.applyComponent(new DummyNotificator());
        city.applyComponent(new DummyPeople());
        city.applyComponent(new DefaultDemand());
        city.applyComponent(new DummyRequirement());
        city.applyComponent(new DummyCatastrophe());
        city.applyComponent(new DummyWeather());
        city.applyComponent(new DummyTool());
        city.applyComponent(new DefaultBuildMask());
        city.applyComponent(new DefaultSoundManager());
        city.applyComponent(new DummyTransportation());
        city.applyComponent(new DummyStatistics());
        city.applyComponent(new DummySigns());
        city.applyComponent(new DummyAirport());
        city.applyComponent(new DummyIdleGame());
        
        city.setViewToCenter();
        
        // Clears both rail slots, 0 and 1, on every tile, so the dummy city carries no rails.
        for (int y = 0; y < city.getHeight(); y ++)
        {
            for (int x = 0; x < city.getWidth(); x ++)
            {
                Tile tile = city.getTile(x, y);
                tile.setRail(0, null);
                tile.setRail(1, null);
            }
        }
        
        // A plain value holder takes the progress updates, which are not shown anywhere.
        city.prepare(new SimpleValue<>(0f));
    }
    
    private void calculateNearWater()
    {
        // Adjusts the water border of every tile of the creator's current city field, not of a
        // parameter.
        CityModifier m = new CityModifier(city);
        
        for (int y = 0; y < city.getHeight(); y ++)
            for (int x = 0; x < city.getWidth(); x ++)
                m.adjustGroundWaterBorder(x, y);
    }
}
