/*
 * Checks that the MIDlet plays its startup, sent and message sounds only while the first setting
 * is on, by reading the speaker lines that the media player prints to the captured standard
 * output. exchangeTexts clears that output and sends an empty text to the peer, then waits for it
 * to arrive. After that the peer sends a text back, and exchangeTexts waits for it in the messages
 * form.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundsTest {

	@BeforeClass
	public static void startPeer() throws Exception {
		Phone.startPeer();
	}

	/** Sends a text to the peer and receives one from it; returns what the speaker played meanwhile. */
	private static String exchangeTexts(MIDlet midlet) throws Exception {
		Form messages = Phone.messages(midlet);
		int received = messages.size();
		Phone.printed.setLength(0);
		Phone.selectPeer(midlet);
		Phone.sendText(midlet, "");
		Phone.nextReceived();
		Phone.peerSends(midlet, "tВася\rПривет".getBytes("UTF-8"));
		Phone.await(() -> messages.size() == received + 1);
		// Gives the sound for the received message time to print after the form has grown.
		Thread.sleep(300);
		return Phone.printed.toString();
	}

	@Test
	public void playsTheSoundsOnlyWhenSoundsAreOn() throws Exception {
		Phone.saveSettings(Phone.start(Phone.DESCRIPTOR), true, false, true);
		Phone.printed.setLength(0);
		MIDlet midlet = Phone.restart();
		assertTrue(Phone.printed.toString().contains("Speaker: audio/x-wav, 2444 bytes")); // startup.wav
		String played = exchangeTexts(midlet);
		assertTrue(played.contains("Speaker: audio/x-wav, 844 bytes")); // sent.wav
		assertTrue(played.contains("Speaker: audio/x-wav, 1644 bytes")); // message.wav
		Object notifier = Phone.field(Phone.field(Phone.field(midlet, "server"), "messageHandler"), "notifier");
		Player first = (Player) Phone.field(notifier, "notifierPlayer");
		Phone.peerSends(midlet, "tВася\rЕщё".getBytes("UTF-8")); // the next sound closes the earlier player
		// The notifier keeps only its newest player, so a changed field means the second sound has
		// started on a new one.
		Phone.await(() -> Phone.field(notifier, "notifierPlayer") != first);
		assertEquals(Player.CLOSED, first.getState());

		Phone.saveSettings(midlet, false, false, true);
		assertFalse(exchangeTexts(midlet).contains("Speaker:"));
	}
}
