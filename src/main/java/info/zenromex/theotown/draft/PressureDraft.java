package info.zenromex.theotown.draft;

/**
 * Holds weights, tolerances and neutral values; nothing here allocates these arrays or checks
 * their length against VECTOR_SIZE.
 */
public class PressureDraft extends Draft {
	public static final int VECTOR_SIZE = 18;
	public float[] weights;
	public float[] tolerances;
	public float[] neutrals;
}
