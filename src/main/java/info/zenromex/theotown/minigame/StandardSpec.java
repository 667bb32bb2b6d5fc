/*
 * Computes a spec value as the sum of an exponential term and a linear term in stage, level and
 * rank. Each constructor sets only one term's parameters; the fields of the other term stay 0.
 */
package info.zenromex.theotown.minigame;

/**
 * A common spec, described by exponential and linear terms.
 *
 */
public class StandardSpec implements IdleGame.Spec {
	
	private String name, unit;
	private boolean isInt;
	private double scale, stageBase, levelBase, offset;
	private double rankFactor;
	private double stageFactorLinear, levelFactorLinear, offsetLinear;
	private double rankFactorLinear;

	/**
	 * Exponential form: only scale, bases, offset and rank factor are set.
	 */
	public StandardSpec(String name, String unit, boolean isInt, double scale, double stageBase, double levelBase, double offset, 
			double rankFactor) {
		this.name = name;
		this.unit = unit;
		this.isInt = isInt;
		
		this.scale = scale;
		this.stageBase = stageBase;
		this.levelBase = levelBase;
		this.offset = offset;
		
		this.rankFactor = rankFactor;
	}
	
	/**
	 * Linear form: only the linear factors and offset are set.
	 */
	public StandardSpec(String name, String unit, boolean isInt, double stageFactor, double levelFactor, double offset, 
			double rankFactor) {
		this.name = name;
		this.unit = unit;
		this.isInt = isInt;
		
		this.stageFactorLinear = stageFactor;
		this.levelFactorLinear = levelFactor;
		this.offsetLinear = offset;
		
		this.rankFactorLinear = rankFactor;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * E.g. exponential form with scale 10, stageBase 2, levelBase 1.1, offset 0 at stage 3, level
	 * 2, rank 0: 10 x 8 x 1.21 = 96.8.
	 */
	@Override
	public double getValue(int stage, int level, int rank) {
		return scale * Math.pow(stageBase, stage + rankFactor * rank) * Math.pow(levelBase, level) + offset
				+ stageFactorLinear * (stage + rankFactorLinear * rank) + levelFactorLinear * level + offsetLinear;
	}

	@Override
	public String getUnit() {
		return unit;
	}

	@Override
	public boolean isInt() {
		return isInt;
	}

}
