/*
 * Integer ids for the five coverage aspects, each equal to its position in values. The other
 * arrays follow the same order with a name, text id and privileged flag per aspect;
 * CoverageCalculator indexes its arrays by these ids.
 */
package info.zenromex.theotown.components.coverage;

public interface CoverageAspect {

    int EDUCATION_LOW = 0;
    int EDUCATION_HIGH = 1;
    int HEALTH_CARE = 2;
    int WASTE_DISPOSAL = 3;
    int BODY_DISPOSAL = 4;

    int[] values = new int[] {EDUCATION_LOW, EDUCATION_HIGH, HEALTH_CARE, WASTE_DISPOSAL, BODY_DISPOSAL};
    String[] names = new String[] {"EDUCATION_LOW", "EDUCATION_HIGH", "HEALTH_CARE", "WASTE_DISPOSAL", "BODY_DISPOSAL"};
    int[] textIds = new int[] {1489, 1291, 500, 645, 1871};
    boolean[] privileged = new boolean[] {false, false, false, true, true};
}
