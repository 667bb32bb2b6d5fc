/*
 * Checks that RoadList and WireList keep an index of objects with a connection, alongside their
 * main lists, through add, remove and removeAll. A road with connection 4 sits beside one with
 * none, and a wire is indexed only after it is re-added with a connection.
 */
package info.zenromex.theotown.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.WireDraft;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Wire;
import info.zenromex.theotown.resources.Drafts;

import java.util.Arrays;

import org.junit.Test;

public class ConnectionListTest {

	@Test
	public void connectionIndexFollowsAddRemoveAndRemoveAll() {
		RoadDraft draft = new RoadDraft();
		draft.id = "$test_road";
		Drafts.ROADS.add(draft);
		RoadList roads = new RoadList();
		Road connected = new Road(draft, 0, 5, 0, 0, 1);
		// Only this road gets a connection; plain keeps none, so the connection index holds
		// exactly one road, at position 0.
		connected.setConnection(4);
		Road plain = new Road(draft, 3, 5, 0, 0, 5);
		roads.add(plain);
		roads.add(connected);
		assertEquals(1, roads.getConnectionSize());
		assertSame(connected, roads.getConnection(0));

		roads.remove(connected);
		assertEquals(0, roads.getConnectionSize());
		assertEquals(1, roads.size());

		// removeAll goes through RoadList.remove, so its sorted and per-draft indexes empty too.
		roads.add(connected);
		// plain is still in the list here, so both roads leave and every count ends at 0.
		roads.removeAll(Arrays.asList(connected, plain));
		assertEquals(0, roads.getConnectionSize());
		assertEquals(0, roads.size());
		assertEquals(0, roads.getRoadsOfDraft(draft).size());

		WireList wires = new WireList();
		// The wire starts without a connection, so adding it leaves the connection index empty.
		Wire wire = new Wire(new WireDraft(), 0, 0, 5);
		wires.add(wire);
		assertEquals(0, wires.getConnectionSize());
		// Callers take a wire out, change its connection and add it back.
		wires.remove(wire);
		wire.setConnection(4);
		wires.add(wire);
		assertSame(wire, wires.getConnection(0));
		wires.remove(wire);
		assertEquals(0, wires.getConnectionSize());
	}
}
