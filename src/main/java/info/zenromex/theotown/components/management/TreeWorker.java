/*
 * Removes trees from a city based on pollution: a sampled tile that holds a tree loses it with a
 * probability equal to that tile's pollution influence. Removals are collected first and then
 * applied together through a CityModifier while the city lock is held.
 */
package info.zenromex.theotown.components.management;

import info.zenromex.theotown.components.DefaultInfluence;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Tree;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.CyclicWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TreeWorker extends CyclicWorker implements Runnable {

    private City city;
    private CityModifier modifier;
    /**
     * Reused across runs as the queue of trees to remove.
     */
    private List<Tree> removeTrees = new ArrayList<>();

    public TreeWorker(City city) {
        setTask(this);

        this.city = city;
        this.modifier = new CityModifier(city);
    }

    public void prepare() {
    }

    @Override
    public void run() {
        int width = city.getWidth();
        int height = city.getHeight();
        int n = width * height / 100;
        DefaultInfluence influence = (DefaultInfluence) city.getComponent(2);
        Random rnd = Resources.RND;
        n = 0; // tree sampling is disabled
        for (int i = 0; i < n; i++) {
            int x = rnd.nextInt(width);
            int y = rnd.nextInt(height);
            Tile tile = city.getTile(x, y);
            Tree tree = tile.tree;

            if (tree != null) {
                float pollution = influence.getInfluence(x, y, InfluenceType.POLLUTION.ordinal());
                float destructionProb = pollution;

                // Pollution is used directly as the chance. At 0.3 the tree is queued when
                // nextFloat falls below 0.3, about three samples in ten. At 0 a tree is never
                // removed, and at 1 or more it always is.
                if (destructionProb > rnd.nextFloat())
                    removeTrees.add(tree);
            }
        }

        if (!removeTrees.isEmpty()) {
            // All queued removals are applied in one block under the city lock, and the list is
            // cleared inside that block so the next run starts empty.
            synchronized (city) {
                for (int i = 0; i < removeTrees.size(); i++) {
                    Tree tree = removeTrees.get(i);
                    modifier.remove(tree, tree.getX(), tree.getY());
                }

                removeTrees.clear();
            }
        }
    }
}
