/*
 * Same overload tracking as its base class, registered for aspects 0 and 1 and tagged "full
 * school".
 */
package info.zenromex.theotown.components.buildingcontroller;

public class FullSchoolController extends AbstractOverloadedAspectController {

	public FullSchoolController() {
		addAspect(0);
		addAspect(1);
	}

	@Override
	public String getTag() {
		return "full school";
	}

}
