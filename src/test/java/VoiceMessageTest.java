/*
 * Checks voice messages both ways: recording sends the microphone file's bytes to the peer, and a
 * failed recording shows an error. A received voice message opens a listening screen whose player
 * the number keys pause, resume, rewind and close. voiceMessage builds the wire form: an "s", the
 * byte count in ASCII decimal, a carriage return and the raw bytes. For the 3000 random bytes that
 * is "s3000\r" followed by them.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

public class VoiceMessageTest {
	private static final byte[] voice = new byte[3000];

	@BeforeClass
	public static void startPeer() throws Exception {
		Phone.startPeer();
		// A fixed seed gives the same voice bytes on every run.
		new Random(1).nextBytes(voice);
	}

	private static byte[] voiceMessage() throws Exception {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		message.write(("s" + voice.length + "\r").getBytes("US-ASCII"));
		message.write(voice);
		return message.toByteArray();
	}

	@Test
	public void recordsAndSendsTheMicrophonesBytes() throws Exception {
		Path microphone = Files.createTempFile("microphone", ".amr");
		Files.write(microphone, voice);
		// The media Manager's capture player writes this file's bytes on commit, so the recorded
		// bytes equal voice.
		System.setProperty("microphone", microphone.toString());
		MIDlet midlet = Phone.start(Phone.DESCRIPTOR);
		Phone.selectPeer(midlet);
		Phone.press(midlet, "Звуковое сообщение");
		Phone.await(() -> Phone.current(midlet) instanceof Canvas);
		Object recording = Phone.current(midlet);
		assertEquals("Запись сообщения", Phone.current(midlet).getTitle());
		String shown = (String) Phone.field(recording, "text");
		// Waits for the recording screen's text to change before pressing 1, which then sends the
		// recording.
		Phone.await(() -> !Phone.field(recording, "text").equals(shown));

		Phone.key(midlet, Canvas.KEY_NUM1);
		assertArrayEquals(voiceMessage(), Phone.nextReceived());
		assertSame(Phone.deviceList(midlet), Phone.current(midlet));

		Files.delete(microphone); // the next recording fails: the earlier one is not sent again
		Phone.press(midlet, "Звуковое сообщение");
		Phone.await(() -> Phone.current(midlet) instanceof Canvas);
		Phone.key(midlet, Canvas.KEY_NUM1);
		Phone.await(() -> Phone.current(midlet) instanceof Alert);
		assertTrue(((Alert) Phone.current(midlet)).getString().startsWith("Ошибка: Ошибка при отправке сообщения"));
		// Takes the partial message off the queue so that a later nextReceived does not pick it
		// up.
		Phone.nextReceived(); // the type byte, written before the failure
	}

	@Test
	public void sendingWithoutAMicrophoneShowsTheError() throws Exception {
		// Without the property the capture player cannot be created, which leads to the same error
		// as the failed recording.
		System.clearProperty("microphone");
		MIDlet midlet = Phone.start(Phone.DESCRIPTOR);
		Phone.selectPeer(midlet);
		Phone.press(midlet, "Звуковое сообщение");
		Phone.await(() -> Phone.current(midlet) instanceof Canvas);
		Phone.key(midlet, Canvas.KEY_NUM1);
		Phone.await(() -> Phone.current(midlet) instanceof Alert);
		assertTrue(((Alert) Phone.current(midlet)).getString().startsWith("Ошибка: Ошибка при отправке сообщения"));
	}

	@Test
	public void receivesAndPlaysVoiceMessages() throws Exception {
		MIDlet midlet = Phone.start(Phone.DESCRIPTOR);
		Object audio = Phone.field(midlet, "listenMessage");
		Phone.peerSends(midlet, voiceMessage());
		Phone.await(() -> Phone.current(midlet) == Phone.field(Phone.field(midlet, "server"), "listenCanvas"));
		Phone.await(() -> Phone.field(audio, "player") != null);
		Player player = (Player) Phone.field(audio, "player");
		// The player holds exactly the voice bytes, with the header removed.
		assertArrayEquals(voice, (byte[]) Phone.field(player, "media"));
		assertEquals(Player.STARTED, player.getState());
		assertEquals("Прослушивание", Phone.call(audio, "getStateText"));

		// Key 5 pauses and resumes, key 8 stops and rewinds to time 0, and * closes the player and
		// returns to the list.
		Phone.key(midlet, Canvas.KEY_NUM5);
		Phone.await(() -> "Пауза".equals(Phone.call(audio, "getStateText")));
		Phone.key(midlet, Canvas.KEY_NUM5);
		Phone.await(() -> player.getState() == Player.STARTED);
		Phone.key(midlet, Canvas.KEY_NUM8);
		Phone.await(() -> player.getState() == Player.PREFETCHED);
		assertEquals(0, player.getMediaTime());
		Phone.key(midlet, Canvas.KEY_STAR);
		Phone.await(() -> Phone.current(midlet) == Phone.deviceList(midlet));
		assertEquals(Player.CLOSED, player.getState());

		// With the third setting off, the new player is prefetched but never started, and it is
		// still not started 300 ms later.
		Phone.saveSettings(midlet, false, true, false); // voice messages not played by themselves
		Phone.peerSends(midlet, voiceMessage());
		Phone.await(() -> Phone.field(audio, "player") != player && Phone.field(audio, "player") != null);
		Player held = (Player) Phone.field(audio, "player");
		Phone.await(() -> held.getState() == Player.PREFETCHED);
		Thread.sleep(300);
		assertEquals(Player.PREFETCHED, held.getState());
		assertEquals("Пауза", Phone.call(audio, "getStateText"));

		// A third message replaces the held player, so the test waits for the field to change and
		// then checks that the old player is closed.
		Phone.peerSends(midlet, voiceMessage()); // the next message closes the earlier player
		Phone.await(() -> Phone.field(audio, "player") != held);
		assertEquals(Player.CLOSED, held.getState());
	}
}
