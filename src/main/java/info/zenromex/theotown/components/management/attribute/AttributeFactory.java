/*
 * Lazily builds one shared registry of every attribute instance on first use and answers lookups
 * by tag, class or position. Each registration stores the attribute, its tag and its index in
 * parallel lists and maps, then writes the index back into the attribute, so list order defines
 * every index. Every public accessor reaches prepare before it reads the registry.
 */
package info.zenromex.theotown.components.management.attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttributeFactory {

    /**
     * Null until prepare runs; its non-null state is the only guard against building the registry
     * twice.
     */
    private static List<Attribute> attributes;
    private static List<String> tags;
    private static Map<String, Attribute> tagToAttribute;
    private static Map<Class<? extends Attribute>, Integer> classToIndex;
    private static Map<String, Integer> tagToIndex;
    private static Map<Attribute, String> attributeToTag;

    /**
     * Returns the number of instances inside the factory.
     *
     * @return number of attribtues available
     */
    public static int countAttributes() {
        prepare();
        return attributes.size();
    }


    public static int getIndex(Class<? extends Attribute> attribClass) {
        prepare();

        // An unregistered class gives -1. A class added twice maps to the later of its indices,
        // because each put overwrites the earlier one.
        if (classToIndex.containsKey(attribClass))
            return classToIndex.get(attribClass);

        return -1;
    }

    public static int getIndex(String tag) {
        prepare();

        if (tagToIndex.containsKey(tag))
            return tagToIndex.get(tag);

        return -1;
    }

    public static Attribute getAttribute(String tag) {
        int idx = getIndex(tag);

        if (idx >= 0)
            return attributes.get(idx);

        return null;
    }

    public static Attribute getAttribute(Class<? extends Attribute> attribClass) {
        return getAttributes().get(getIndex(attribClass));
    }

    /**
     * Returns the tag of the given attribute instance.
     *
     * @param attribute attribute instance for which we want the tag
     * @return the tag
     */
    public static String getTag(Attribute attribute) {
        prepare();
        return attributeToTag.get(attribute);
    }

    public static List<Attribute> getAttributes() {
        prepare();
        return attributes;
    }

    public static List<String> getTags() {
        prepare();
        return tags;
    }

    private static void prepare() {
        if (attributes != null)
            return;

        // The list is assigned before any attribute is constructed. A constructor that calls
        // getIndex therefore re-enters prepare, returns at once, and sees only the entries already
        // added.
        attributes = new ArrayList<Attribute>();
        tags = new ArrayList<String>();
        tagToAttribute = new HashMap<String, Attribute>();
        classToIndex = new HashMap<Class<? extends Attribute>, Integer>();
        tagToIndex = new HashMap<String, Integer>();
        attributeToTag = new HashMap<Attribute, String>();

        // Order matters here. CrimeAttribute looks up both education indices while it is being
        // built, and FireBrigadeHappiness and EnvironmentHappiness look up fire danger and
        // pollution. Those attributes must be added earlier, or the lookups yield -1.
        add("edl", new EducationLowAttribute());
        add("edh", new EducationHighAttribute());
        add("crm", new CrimeAttribute());
        add("fire", new FireDangerAttribute());
        add("wp", new WaterPollutionAttribute());
        add("plt", new PollutionAttribute());

        add("prk", new ParkAttribute());
        add("sp", new SportAttribute());

        add("fth", new ReligionHappiness());

        add("hlth", new HealthHappiness());

        add("hedu", new EducationHappiness());
        add("hlvl", new LevelHappiness());

        add("htx", new TaxesHappiness());
        add("htr", new TransportationHappiness());
        add("hzn", new ZoneHappiness());
        add("hspl", new SupplyHappiness());
        add("hft", new FreeTimeHappiness());
        add("henv", new EnvironmentHappiness());
        add("hpd", new PoliceHappiness());
        add("hfd", new FireBrigadeHappiness());
        add("hpk", new ParkHappiness());
        add("hsp", new SportHappiness());

        add("wst", new WasteHappiness());

        add("hgen", new GeneralHappiness());
    }

    private static void add(String tag, Attribute attribute) {
        // A repeated tag throws before any list or map is changed for it.
        if (tagToAttribute.keySet().contains(tag))
            throw new IllegalArgumentException("Tag " + tag + " already in use!");

        attributes.add(attribute);
        tags.add(tag);
        tagToAttribute.put(tag, attribute);
        // The new entry's index is size - 1 after the append, so the first attribute gets 0 and
        // the fifth gets 4.
        classToIndex.put(attribute.getClass(), attributes.size() - 1);
        tagToIndex.put(tag, attributes.size() - 1);
        attributeToTag.put(attribute, tag);
        attribute.setIndex(attributes.size() - 1);
    }
}
