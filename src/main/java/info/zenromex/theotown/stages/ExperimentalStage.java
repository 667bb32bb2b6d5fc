/*
 * Works only as a redirect: on entering, it pops itself and pushes a StoreStage built with a null
 * second argument, so it never stays on the stack. ACTIVE is false whether or not DEBUG is set.
 */
package info.zenromex.theotown.stages;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.store.StoreStage;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;

public class ExperimentalStage extends BaseStage{
	public static final boolean ACTIVE = TheoTown.DEBUG ? false : false;

	public ExperimentalStage(Stapel2DGameContext context){
		super(context);
	}

	@Override
	public void enter() {
		super.enter();

		// Popping before pushing makes the store replace this stage instead of stacking above it.
		getGameStack().pop();
		getGameStack().push(new StoreStage(context, null));
	}

	@Override
	public void onUpdate() {
		drawBackground();
	}

	@Override
	public String toString() {
		return "ExperimentalStage";
	}
}
