package io.fenvatix.stapel2d.math;

/**
 * A mutable 3D vector of floats; the mutators work in place.
 */
public class Vector3D {

	/**
	 * Vector3D is mutable, so a mutator called on X_AXIS changes it for every user.
	 */
	public static final Vector3D X_AXIS = new Vector3D(1, 0, 0);

	public float x, y, z;

	/**
	 * Constructs the zero vector.
	 */
	public Vector3D() {
	}

	public Vector3D(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Scales this vector to length 1.
	 */
	public void normalize() {
		multiply(1f / (float) Math.sqrt(x * x + y * y + z * z));
	}

	/**
	 * Returns the new vector this × v.
	 */
	public Vector3D crossProduct(Vector3D v) {
		// The order matters: (1,0,0) × (0,1,0) = (0,0,1), and swapping the two gives (0,0,-1).
		return new Vector3D(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	/**
	 * Adds factor · v to this vector.
	 */
	public void add(float factor, Vector3D v) {
		add(factor * v.x, factor * v.y, factor * v.z);
	}

	public void add(float dx, float dy, float dz) {
		x += dx;
		y += dy;
		z += dz;
	}

	public void multiply(float factor) {
		x *= factor;
		y *= factor;
		z *= factor;
	}
}
