/*
 * A catastrophe component with no effect: its type is 6, flashes and quakes do nothing, and
 * getDisasters returns an empty immutable list.
 */
package info.zenromex.theotown.creation;

import info.zenromex.theotown.map.components.Catastrophe;
import info.zenromex.theotown.map.components.Disaster;

import java.util.Collections;
import java.util.List;

public class DummyCatastrophe extends Catastrophe {

	@Override
	public int getType() {
		return 6;
	}

	@Override
	public void issueFlash() {}

	@Override
	public void issueQuake() {}

	@Override
	public List<Disaster> getDisasters() {
		return Collections.emptyList();
	}

}
