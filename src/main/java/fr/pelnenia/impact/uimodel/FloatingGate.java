package fr.pelnenia.impact.uimodel;

/**
 * Floating gate settings: when activated, the threshold follows the peak, within levelMinDB and
 * levelMaxDB of the nominal level.
 */
public class FloatingGate {

	private final boolean activation;
	private final double levelMinDB;
	private final double levelMaxDB;

	public FloatingGate(boolean activation, double levelMinDB, double levelMaxDB) {
		this.activation = activation;
		this.levelMinDB = levelMinDB;
		this.levelMaxDB = levelMaxDB;
	}

	public boolean isActivation() {
		return activation;
	}

	public double getLevelMinDB() {
		return levelMinDB;
	}

	public double getLevelMaxDB() {
		return levelMaxDB;
	}
}
