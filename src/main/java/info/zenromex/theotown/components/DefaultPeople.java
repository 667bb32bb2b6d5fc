/*
 * Tracks the population of three levels as floats, together with how much residential space each
 * level still wants. calculate reads a BuildingSurvey, the demand component, neighbor cities and
 * education coverage, moves level 0 toward a job-, happiness- and growth-based target, then
 * promotes people upward to the limits set by jobs and education. Every change is relaxed to a
 * tenth of its distance. It also awards city XP for growth. The values are saved as
 * "level0".."level2" plus a "needed space" array.
 */
package info.zenromex.theotown.components;

import info.zenromex.theotown.components.coverage.CoverageCalculator;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.NeighborCity;
import info.zenromex.theotown.map.components.BuildingSurvey;
import info.zenromex.theotown.map.components.People;
import info.zenromex.theotown.map.objects.Building;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.List;

public final class DefaultPeople extends People
{
	private DefaultManagement management;
	private CoverageCalculator coverageCalculator;
	private float[] people;
	private float[] peopleNeededSpace;

	public DefaultPeople()
	{
		people = new float[3];
		peopleNeededSpace = new float[3];
	}

	/**
	 * Unknown keys are skipped, and missing keys leave the value at 0.
	 */
	public DefaultPeople(JsonReader src) throws IOException
	{
		this();
		while (src.hasNext())
		{
			String name = src.nextName();
			for (int i = 0; i < 3; i++)
				if (name.equals("level" + i))
				{
					people[i] = src.nextFloat();
					// A null name marks the key as handled so the later checks skip it.
					name = null;
					break;
				}

			if (name != null)
				if (name.equals("needed space"))
				{
					src.beginArray();
					for (int i = 0; i < 3; i++)
						peopleNeededSpace[i] = src.nextFloat();
					// Only the first three entries are read; any further entries in the array are
					// consumed and ignored.
					while (src.hasNext())
						// Skip any additional values
						src.skipValue();
					src.endArray();
					name = null;
				}

			if (name != null)
				src.skipValue();
		}
	}

	@Override
	public void prepare()
	{
		// Management and coverage are resolved before super.prepare and nextDay run.
		management = (DefaultManagement) city.getComponent(3);
		coverageCalculator = management.getCoverageCalculator();
		super.prepare();
		nextDay();
	}

	public float countPeopleInBuilding(Building building)
	{
		if (building.isWorking())
		{
			// Fetched lazily because this can be called before prepare has set the field.
			if (management == null)
				management = (DefaultManagement) city.getComponent(3);
			BuildingSurvey survey = management.getBuildingSurvey();
			int level = building.getLevel();

			// ToDo: Balance usages of residential space and jobs
			float totalSpace;
			if (building.getBuildingType() == BuildingType.RESIDENTIAL)
				totalSpace = survey.getResidentialSpace(level, 0);
			else
				totalSpace = survey.getJobs(level, 0);
			float totalPeople = people[level];

			// The building gets its share of its level's population. Example: 20 overall people,
			// 300 people at the level and 600 total space give 10.
			return building.getOverallPeople() * totalPeople / totalSpace;
		}
		else
			return 0;
	}

	public void save(JsonWriter dest) throws IOException
	{
		for (int i = 0; i < 3; i++)
			dest.name("level" + i).value(people[i]);
		dest.name("needed space");
		dest.beginArray();
		for (int i = 0; i < 3; i++)
			dest.value(peopleNeededSpace[i]);
		dest.endArray();
	}

	public void calculate(BuildingSurvey survey)
	{
		DefaultDemand demand = (DefaultDemand) city.getComponent(10);
		demand.getOffset(0);

		float rating = 0f;

		float[] happiness = new float[3];
		float[] space = new float[3];
		float[] futureSpace = new float[3];

		for (int level = 0; level < 3; level++)
		{
			// Centred on 0; a level with no residential space counts as 1.0, which gives +0.5.
			happiness[level] = (survey.getResidentialSpace(level, 0) > 0 ? survey.getResidentialBuildingHappiness(level, rating) : 1.0f) - 0.5f;
			space[level] = survey.getResidentialSpace(level, 1);
			futureSpace[level] = survey.getResidentialSpace(level, 1);
		}

		float[] jobs = new float[3];
		// Jobs open to a level are those of its own level and the next level up, minus the people
		// already at that next level.
		jobs[0] = (survey.getJobs(0, 1) + survey.getJobs(1, 1)) - people[1];
		jobs[1] = (survey.getJobs(1, 1) + survey.getJobs(2, 1)) - people[2];
		jobs[2] = survey.getJobs(2, 1);

		List<NeighborCity> neighborCities = city.getNeighbors();
		for (int i = 0; i < neighborCities.size(); i++)
		{
			NeighborCity neighborCity = neighborCities.get(i);
			BuildingSurvey neighborSurvey = neighborCity.getSurvey();
			// Each neighbor without infinite money adds its job surplus, weighted 0.1, 0.05 and
			// 0.025 per level, with each surplus floored at -100.
			if (neighborCity.hasInfinityMoney() == false)
			{
				jobs[0] += 0.1f * Math.max(((neighborSurvey.getJobs(0, 1) + neighborSurvey.getJobs(1, 1))
						- neighborCity.getInhabitants(1) - neighborCity.getInhabitants(0)), -100);
				jobs[1] += 0.05f * Math.max(((neighborSurvey.getJobs(1, 1) + neighborSurvey.getJobs(2, 1))
						- neighborCity.getInhabitants(2) - neighborCity.getInhabitants(1)), -100);
				jobs[2] += 0.025f * Math.max((neighborSurvey.getJobs(2, 1) - neighborCity.getInhabitants(2)), -100);
			}
		}

		// Each unhappy level scales down level-0 jobs; a happiness of -0.25 halves them.
		for (int i = 0; i < 3; i++)
			if (happiness[i] < 0)
				jobs[0] *= 1 + 2 * happiness[i];

		float[] newPeople = new float[3];
		// The growth term (20 + p) / (1 + 0.000025 p²) fades as p grows: p = 200 gives 110, while
		// p = 1000 gives about 39.
		newPeople[0] = (jobs[0] + happiness[0] * (10 + 0.01f * people[0])) + (20 + people[0]) / (1 + 0.000025f * people[0] * people[0]) + demand.getOverallOffset(0);
		newPeople[0] = Math.max(newPeople[0], 0);
		// The space wish is recorded before the target is capped to the available space.
		peopleNeededSpace[0] = newPeople[0] - futureSpace[0];
		newPeople[0] = Math.max(Math.min(newPeople[0], space[0]), 0);
		// Moves a tenth of the way: 100 people with a target of 200 becomes 110.
		newPeople[0] = people[0] + relax(newPeople[0] - people[0]);

		for (int level = 1; level < 3; level++)
		{
			float jobTarget = jobs[level];
			// Education capacity is the smaller of the reached and provided amounts, with aspect 1
			// also limiting level 2, then scaled by 14.
			float educationTarget = getReachedEducationAmount(coverageCalculator, 0);
			if (level == 2)
				educationTarget = Math.min(educationTarget, getReachedEducationAmount(coverageCalculator, 1));
			educationTarget = 14 * educationTarget;

			float target = Math.min(jobTarget, educationTarget);
			float delta = target - people[level] + 0.01f * happiness[level] * people[level];
			// Promotion cannot exceed the people newly computed for the level below.
			delta = Math.min(delta, newPeople[level - 1]);
			peopleNeededSpace[level] = target + delta - futureSpace[level];

			delta = Math.min(people[level] + delta, space[level]) - people[level];
			delta = relax(delta);

			// Promoted people leave the level below.
			newPeople[level - 1] -= delta;
			newPeople[level] = Math.max(people[level] + delta, 0);
		}

		int xp = city.getXp();
		// XP weights gains in rounded counts by 1, 3 and 9 per level. The line after adds 0.001 of
		// the weighted population, so (1000, 300, 50) gives 2.35, rounded to 2.
		xp += Math.max(Math.round(newPeople[0]) - Math.round(people[0]), 0) * 1;
		xp += Math.max(Math.round(newPeople[1]) - Math.round(people[1]), 0) * 3;
		xp += Math.max(Math.round(newPeople[2]) - Math.round(people[2]), 0) * 9;
		xp += Math.round(0.001f * (1f * people[0] + 3f * people[1] + 9f * people[2]));
		city.setXp(xp);

		// Assigned only after XP, which compares the old and new counts.
		people[0] = newPeople[0];
		people[1] = newPeople[1];
		people[2] = newPeople[2];
	}

	private int getReachedEducationAmount(CoverageCalculator coverageCalculator, int coverageAspect)
	{
		return Math.min(coverageCalculator.getReachedAmount(coverageAspect), coverageCalculator.getProvidedAmount(coverageAspect));
	}

	@Override
	public int getPeople(int level)
	{
		return Math.round(people[level]);
	}

	public void addPeople(int level, int amount)
	{
		people[level] += amount;
	}

	@Override
	public float getPeopleNeededSpace(int level)
	{
		return peopleNeededSpace[level];
	}

	private float relax(float v)
	{
		return .1f * v;
	}
}
