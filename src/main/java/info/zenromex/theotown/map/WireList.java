/*
 * A connection list of wires that counts a wire as connected exactly when the wire reports a
 * connection.
 */
package info.zenromex.theotown.map;

import info.zenromex.theotown.map.objects.Wire;

public class WireList extends AbstractConnectionList<Wire> {

	@Override
	public boolean hasConnection(Wire obj) {
		return obj.hasConnection();
	}

}
