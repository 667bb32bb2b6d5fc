/*
 * Holds a registry of topics and keeps one chosen topic, picked through a ProbabilitySelector
 * among the topics whose calendar days include today, with each topic's weight handed to the
 * selector. The choice is made lazily by the first getter call and reused until pickRandomTopic
 * runs again. New topics default to yellow, weight 1 and availability on every day.
 */
package info.zenromex.theotown.resources;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.util.ProbabilitySelector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class TopicManager {
    public static final Color COLOR_DEFAULT = Colors.YELLOW;
    public static final float WEIGHT_DEFAULT = 1;
    public static final float WEIGHT_LOW = 0.1f;
    public static final float WEIGHT_HIGH = 10;
    public static final float WEIGHT_MAX = Float.MAX_VALUE;

    private List<Topic> topics = new ArrayList<>();
    private Topic topic;

    private TopicManager() {
    }

    public Topic addTopic(int id) {
        Topic t = new Topic();
        t.id = id;
        t.color = COLOR_DEFAULT;
        // A null date list means the topic is available on any day; addDays replaces it with an
        // explicit list.
        t.availableDates = null;
        t.weight = WEIGHT_DEFAULT;
        topics.add(t);
        return t;
    }

    /**
     * If no topic is available today, the previous choice is kept, and it stays null when none was
     * ever picked.
     */
    public void pickRandomTopic() {
        ProbabilitySelector<Topic> topicSelector = new ProbabilitySelector<>(Resources.RND);

        for (Topic topic : topics) {
            if (topic.isAvailable()) {
                topicSelector.insert(topic, topic.getWeight());
            }
        }

        if (topicSelector.hasResult()) {
            topic = topicSelector.getResult();
        }
    }

    /**
     * On their first call, getTopicId and getTopicColor need at least one topic available today,
     * since topic is read right after picking.
     */
    public int getTopicId() {
        if (topic == null) {
            pickRandomTopic();
        }
        return topic.id;
    }

    public Color getTopicColor() {
        if (topic == null) {
            pickRandomTopic();
        }
        return topic.color;
    }

    public class Topic {
        private int id;
        private Color color;
        private List<Calendar> availableDates;
        private float weight;

        private Topic() {
        }

        /**
         * Only month and day of month are compared, so the 1970 year used when storing dates does
         * not matter and a topic recurs every year.
         */
        private boolean isAvailable() {
            if (availableDates == null) {
                return true;
            }
            else {
                Calendar current = new GregorianCalendar();
                for (Calendar availableDate : availableDates) {
                    if (current.get(Calendar.MONTH) == availableDate.get(Calendar.MONTH) && current.get(Calendar.DAY_OF_MONTH) == availableDate.get(Calendar.DAY_OF_MONTH)) {
                        return true;
                    }
                }
                return false;
            }
        }

        public int getId() {
            return id;
        }

        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        public float getWeight() {
            return weight;
        }

        public void setWeight(float weight) {
            this.weight = weight;
        }

        public void addDay(int dayOfMonth, int month) {
            addDays(dayOfMonth, month, 1);
        }

        /**
         * month is zero-based as in Calendar. Days are added through the calendar, so a range
         * rolls across month ends: dayOfMonth 30, month 11 and dayCount 3 give December 30,
         * December 31 and January 1.
         */
        public void addDays(int dayOfMonth, int month, int dayCount) {
            if (availableDates == null) {
                availableDates = new ArrayList<>();
            }

            Calendar startDate = new GregorianCalendar(1970, month, dayOfMonth);
            for (int i = 0; i < dayCount; i++) {
                Calendar tempDate = (Calendar) startDate.clone();
                tempDate.add(Calendar.DAY_OF_MONTH, i);
                availableDates.add(tempDate);
            }
        }
    }


    private static TopicManager instance;

    public static TopicManager getInstance() {
        if (instance == null) {
            instance = new TopicManager();
        }
        return instance;
    }
}
