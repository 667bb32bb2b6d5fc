/*
 * Reports an overloaded building among drafts with a negative needed amount for aspect 2.
 */
package info.zenromex.theotown.components.buildingcontroller;

public class FullHospitalController extends AbstractOverloadedAspectController {

	public FullHospitalController() {
		addAspect(2);
	}

	@Override
	public String getTag() {
		return "full hospital";
	}
}
