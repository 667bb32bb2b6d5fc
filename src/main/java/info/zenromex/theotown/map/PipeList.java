/*
 * Reports a pipe as connected when the pipe itself reports a connection.
 */
package info.zenromex.theotown.map;

import info.zenromex.theotown.map.objects.Pipe;

public class PipeList extends AbstractConnectionList<Pipe> {

	@Override
	public boolean hasConnection(Pipe obj) {
		return obj.hasConnection();
	}

}
