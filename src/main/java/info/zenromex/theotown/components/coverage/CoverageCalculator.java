/*
 * Computes, for each coverage aspect, how much supply buildings and neighbors provide, how much
 * buildings need, and how much of that need is reached. It then writes the used amount and
 * overload flag onto buildings and keeps totals for the getters. setCity must run before
 * calculate, because it builds the aspect objects that the constructor leaves null. Needers first
 * draw from providers within radius, nearest first. Aspects with infinite radius then also draw
 * from any provider and from neighbor supply, and serve neighbor demand from what is left.
 */
package info.zenromex.theotown.components.coverage;

import com.badlogic.gdx.utils.IntIntMap;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.NeighborCity;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.util.SafeListAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

public class CoverageCalculator {

    private City city;

    private Aspect[] aspects;
    private CoverageResult[] coverageResults;
    /**
     * Pool of spent candidates that newProviderCandidate reuses, so a calculation does not
     * allocate a new object for every provider it queues.
     */
    private List<ProviderCandidate> providerCandidates = new ArrayList<>();

    public CoverageCalculator() {
        aspects = new Aspect[CoverageAspect.values.length];
        coverageResults = new CoverageResult[CoverageAspect.values.length];
        for (int coverageAspect : CoverageAspect.values) {
            // Results exist from construction, so the getters return zeros before the first
            // calculate.
            coverageResults[coverageAspect] = new CoverageResult();
        }
    }

    private void createAspects() {
        aspects[CoverageAspect.EDUCATION_LOW] = new LowEducationAspect(city);
        aspects[CoverageAspect.EDUCATION_HIGH] = new HighEducationAspect(city);
        aspects[CoverageAspect.HEALTH_CARE] = new HealthCareAspect(city);
        aspects[CoverageAspect.WASTE_DISPOSAL] = new WasteDisposalAspect(city);
        aspects[CoverageAspect.BODY_DISPOSAL] = new BodyDisposalAspect(city);
    }

    public void setCity(City city) {
        this.city = city;
        createAspects();
    }

    public void prepare() {
        calculate();
    }

    private ProviderCandidate newProviderCandidate(float distance, Building building) {
        ProviderCandidate providerCandidate;
        if (providerCandidates.isEmpty()) {
            providerCandidate = new ProviderCandidate();
        } else {
            providerCandidate = providerCandidates.remove(providerCandidates.size() - 1);
        }
        providerCandidate.set(distance, building);
        return providerCandidate;
    }

    public void calculate() {
        Queue<ProviderCandidate> nearBuildings = new PriorityQueue<>();
        // Tally of how much has been drawn from each provider, keyed by the provider's hash code
        // and cleared per aspect.
        IntIntMap providedAmount = new IntIntMap();
        // One slot per neighbor, refilled per aspect: a negative value means the neighbor offers
        // that much, a positive one that it wants that much.
        int[] neighborDemand = new int[city.getNeighbors().size()];
        for (int i = 0; i < aspects.length; i++) {
            Aspect aspect = aspects[i];
            int nativeProvidedAmount = 0;
            int nativeNeededAmount = 0;
            int totalProvidedAmount = 0;
            int totalNeededAmount = 0;
            int totalReachedAmount = 0;

            int totalProvidingBuildings = 0;
            int totalNeedingBuildings = 0;
            Iterable<Building> needers = new SafeListAccessor<>(aspect.getNeeders(city));
            Iterable<Building> providers = new SafeListAccessor<>(aspect.getProviders(city));

            for (int j = 0; j < neighborDemand.length; j++) {
                neighborDemand[j] = aspect.getNeighborTrading(city.getNeighbors().get(j));
                // Only neighbor supply adds to the provided total; values -5 and 3 add 5.
                totalProvidedAmount += Math.max(-neighborDemand[j], 0);
            }

            providedAmount.clear();
            int maxRadius = 0;
            for (Building building : providers) {
                // The widest provider radius bounds the early stop in the in-radius search.
                maxRadius = Math.max(maxRadius, aspect.providedRadius(building));
                int provided = aspect.providedAmount(building);
                totalProvidedAmount += provided;
                nativeProvidedAmount += provided;
            }

            for (Building building : needers) {
                int needed = aspect.neededAmount(building);
                totalNeededAmount += needed;
                if (needed > 0) {
                    // First pass: a needer takes only from providers whose radius reaches it.
                    // Needers are served in list order, so earlier ones can use up a shared
                    // provider.
                    int actualReached = calculateReachedAmount(aspect, i, building, providers, nearBuildings, providedAmount, maxRadius, false, neighborDemand);
                    totalReachedAmount += actualReached;
                    totalNeedingBuildings++;
                }
            }
            // Neighbor demand is not counted here, so native and total need are equal.
            nativeNeededAmount = totalNeededAmount;

            if (aspect.hasInfiniteRadius()) {
                // Serve the remaining demand regardless of radius, then the neighbor demands
                for (Building building : needers) {
                    int needed = aspect.neededAmount(building);
                    if (needed > 0) {
                        int actualReached = calculateReachedAmount(aspect, i, building, providers, nearBuildings, providedAmount, maxRadius, true, neighborDemand);
                        totalReachedAmount += actualReached;
                    }
                }

                for (int j = 0; j < neighborDemand.length; j++) {
                    if (neighborDemand[j] > 0) {
                        // Neighbor demand is served only from supply not yet reached. With
                        // provided 100, reached 90 and demand 15, the neighbor gets 10 and 5 stays
                        // unserved.
                        int amount = Math.min(neighborDemand[j], totalProvidedAmount - totalReachedAmount);
                        neighborDemand[j] -= amount;
                        totalReachedAmount += amount;
                        if (amount > 0) {
                            // The served amount is charged to providers in list order, each up to
                            // its remaining amount; a provider already at or over its amount takes
                            // nothing.
                            for (Building src : providers) {
                                int providedTotal = aspect.providedAmount(src);
                                int toBeProvided = providedAmount.get(src.hashCode(), 0);
                                int actualReached = Math.min(toBeProvided + amount, providedTotal) - Math.min(toBeProvided, providedTotal);
                                toBeProvided += actualReached;
                                amount -= actualReached;
                                providedAmount.put(src.hashCode(), toBeProvided);
                                if (amount <= 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            for (Building building : providers) {
                int provided = aspect.providedAmount(building);
                if (provided > 0) {
                    totalProvidingBuildings++;
                    int actualProvided = providedAmount.get(building.hashCode(), 0);
                    building.setUsedAspectAmount(i, actualProvided);
                    // Overloaded when needers, including unmet remainders charged to it, drew more
                    // than the building provides.
                    building.setOverloaded(actualProvided > provided);
                }
            }

            if (aspect.hasInfiniteRadius()) {
                // Update neighbor trading
                for (int j = 0; j < neighborDemand.length; j++) {
                    if (neighborDemand[j] > 0) {
                        NeighborCity neighborCity = city.getNeighbors().get(j);
                        // Lowers the trading value by the unserved part, so a neighbor asking 10
                        // and getting 6 is left at 6; neighbor offers are not written back.
                        aspect.setNeighborTrading(neighborCity, aspect.getNeighborTrading(neighborCity) - neighborDemand[j]);
                    }
                }
            }

            // In an uber city every provider is cleared of overload and every needer shows as
            // fully served, while the stored totals keep the computed figures.
            if (city.isUber()) {
                for (Building building : providers) {
                    int provided = aspect.providedAmount(building);
                    if (provided > 0) {
                        building.setOverloaded(false);
                    }
                }

                for (Building building : needers) {
                    building.setUsedAspectAmount(i, building.getNeededAmount(i));
                }
            }

            // Store results
            CoverageResult result = coverageResults[i];
            result.nativeProvidedAmount = nativeProvidedAmount;
            result.nativeNeededAmount = nativeNeededAmount;
            result.providedAmount = totalProvidedAmount;
            result.neededAmount = totalNeededAmount;
            result.reachedAmount = totalReachedAmount;
            result.providingBuildings = totalProvidingBuildings;
            result.needingBuildings = totalNeedingBuildings;
        }
    }

    /**
     * Serves one needer and returns what it got from providers and, in the second pass, from
     * neighbor supply. The first pass seeks aspect.reachedAmount, the share influence reaches. The
     * second seeks the rest of the need, so need 10 with share 7 seeks 3. It updates
     * providedAmount, neighborDemand and the building's used amount, and returns every queued
     * candidate to the pool.
     */
    private int calculateReachedAmount(Aspect aspect, int aspectIndex, Building building, Iterable<Building> providers, Queue<ProviderCandidate> nearBuildings, IntIntMap providedAmount, int maxRadius, boolean outOfRadius, int[] neighborDemand) {
        int needed = aspect.neededAmount(building);
        int virtualReached = aspect.reachedAmount(building);
        int totalReached = 0;
        if (!outOfRadius) {
            // Reset only in the first pass, so the second pass can add to what the first stored.
            building.setUsedAspectAmount(aspectIndex, 0);
        }
        if (outOfRadius) {
            virtualReached = needed - virtualReached;
        }
        if (virtualReached > 0) {
            if (!outOfRadius) {
                for (Building candidate : providers) {
                    // A building can be both provider and needer, and it is never served by
                    // itself.
                    if (building == candidate) {
                        continue;
                    }
                    int dist = city.getDistance().get(building, candidate);
                    int providedRadius = aspect.providedRadius(candidate);
                    // Only providers whose own radius covers the distance are queued.
                    if (dist <= providedRadius) {
                        nearBuildings.add(newProviderCandidate(dist, candidate));
                    }
                    // If the providers are sorted west to east, the current candidate may exceed the needer
                    if (candidate.getX() - building.getX() - building.getWidth() + 1 > maxRadius) {
                        break;
                    }
                }
            } else {
                for (Building candidate : providers) {
                    if (building == candidate) {
                        continue;
                    }
                    int dist = city.getDistance().get(building, candidate);
                    nearBuildings.add(newProviderCandidate(dist, candidate));
                }
            }

            // Select nearest providers
            if (!nearBuildings.isEmpty() || outOfRadius) {
                Building firstCandidate = !nearBuildings.isEmpty() ? nearBuildings.peek().building : null;
                while (!nearBuildings.isEmpty() && virtualReached > 0) {
                    ProviderCandidate providerCandidate = nearBuildings.poll();
                    providerCandidates.add(providerCandidate);
                    Building src = providerCandidate.building;
                    int providedTotal = aspect.providedAmount(src);
                    int toBeProvided = providedAmount.get(src.hashCode(), 0);
                    // Takes what is left of the provider's amount: amount 20, already drawn 15 and
                    // wanted 10 give min(25, 20) - min(15, 20) = 5.
                    int actualReached = Math.min(toBeProvided + virtualReached, providedTotal) - Math.min(toBeProvided, providedTotal);
                    toBeProvided += actualReached;
                    virtualReached -= actualReached;
                    providedAmount.put(src.hashCode(), toBeProvided);
                    totalReached += actualReached;
                }
                // Unused candidates also go back to the pool; the queue must be empty for the next
                // needer.
                providerCandidates.addAll(nearBuildings);
                nearBuildings.clear();

                // Take it from neighbors
                if (outOfRadius && virtualReached > 0) {
                    for (int i = 0; i < neighborDemand.length && virtualReached > 0; i++) {
                        // Only neighbors with an offer (negative slot) are drawn from, and the
                        // slot moves toward zero.
                        if (neighborDemand[i] < 0) {
                            int actualReached = Math.min(virtualReached, -neighborDemand[i]);
                            virtualReached -= actualReached;
                            neighborDemand[i] += actualReached;
                            totalReached += actualReached;
                        }
                    }
                }

                if (outOfRadius) {
                    building.setUsedAspectAmount(aspectIndex, totalReached + building.getUsedAspectAmount(aspectIndex));
                } else {
                    building.setUsedAspectAmount(aspectIndex, totalReached);
                }

                // Charge the unmet remainder to the nearest provider
                if (virtualReached > 0 && firstCandidate != null) {
                    int toBeProvided = providedAmount.get(firstCandidate.hashCode(), 0);
                    toBeProvided += virtualReached;
                    providedAmount.put(firstCandidate.hashCode(), toBeProvided);
                }
            }
        }
        return totalReached;
    }

    public float getCoverage(int coverageAspect) {
        CoverageResult result = coverageResults[coverageAspect];
        if (result.neededAmount > 0) {
            // Reached amount above supply is capped: provided 80, reached 100 and needed 200 give
            // 0.4. No need at all gives 0.
            return (float) Math.min(result.providedAmount, result.reachedAmount) / result.neededAmount;
        } else {
            return 0f;
        }
    }

    public float getInRangeCoverage(int coverageAspect) {
        CoverageResult result = coverageResults[coverageAspect];
        if (result.reachedAmount > 0) {
            // Share of reached demand that supply covers; provided 80 and reached 100 give 0.8.
            return (float) Math.min(result.providedAmount, result.reachedAmount) / result.reachedAmount;
        } else {
            return 0f;
        }
    }

    public int getNativeProvidedAmount(int coverageAspect) {
        // Supply from city buildings only, without neighbor offers.
        return coverageResults[coverageAspect].nativeProvidedAmount;
    }

    public int getNativeNeededAmount(int coverageAspect) {
        return coverageResults[coverageAspect].nativeNeededAmount;
    }

    public int getProvidedAmount(int coverageAspect) {
        // Includes neighbor offers.
        return coverageResults[coverageAspect].providedAmount;
    }

    public int getNeededAmount(int coverageAspect) {
        return coverageResults[coverageAspect].neededAmount;
    }

    public int getReachedAmount(int coverageAspect) {
        return coverageResults[coverageAspect].reachedAmount;
    }

    public int countProvidingBuildings(int coverageAspect) {
        return coverageResults[coverageAspect].providingBuildings;
    }

    public int countNeedingBuildings(int coverageAspect) {
        return coverageResults[coverageAspect].needingBuildings;
    }

    public Aspect getAspectFor(int coverageAspect) {
        return aspects[coverageAspect];
    }

    /**
     * Totals from the last calculate for one aspect; the native fields leave out neighbor supply.
     */
    private final class CoverageResult {

        int nativeProvidedAmount;
        int providedAmount;
        int nativeNeededAmount;
        int neededAmount;
        int reachedAmount;
        int providingBuildings;
        int needingBuildings;
    }

    private final class ProviderCandidate implements Comparable<ProviderCandidate> {

        float distance;
        Building building;

        public void set(float distance, Building building) {
            this.distance = distance;
            this.building = building;
        }

        @Override
        public int compareTo(ProviderCandidate candidate) {
            // Orders by distance so the priority queue yields the nearest provider first; equal
            // distances compare as 0 and come out in no fixed order.
            return Math.round(Math.signum(distance - candidate.distance));
        }
    }
}
