/*
 * Checks that a started MIDlet's device list, once discovery ends, names the peer phone with an
 * icon 16 pixels wide, and that the "Поиск" command restarts discovery.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceListTest {

	@BeforeClass
	public static void startPeer() throws Exception {
		Phone.startPeer();
	}

	@Test
	public void listsThePeerByNameAndSearchesAgain() throws Exception {
		MIDlet midlet = Phone.start(Phone.DESCRIPTOR);
		List list = Phone.deviceList(midlet);
		Phone.await(() -> list.getTitle().equals("Blutooth устройства"));
		int peer = Phone.indexOf(list, Phone.peerName);
		assertTrue(peer >= 0);
		assertEquals(16, list.getImage(peer).getWidth());

		Phone.press(midlet, "Поиск");
		assertEquals("Идёт поиск...", list.getTitle());
		// Right after pressing, the list no longer holds the peer, so the search empties it before
		// it fills again.
		assertEquals(-1, Phone.indexOf(list, Phone.peerName));
		Phone.await(() -> list.getTitle().equals("Blutooth устройства"));
		assertTrue(Phone.indexOf(list, Phone.peerName) >= 0);
	}
}
