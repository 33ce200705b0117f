/*
 * Checks the text message format on the wire, which is a "t" type letter, the sender's name, a
 * carriage return and the UTF-8 text. It is checked both when the MIDlet sends to the selected
 * peer and when the peer sends to the MIDlet's server. The tests also check the notification alert
 * setting, that a message of an unknown type is not shown, and the messages form's clear and back
 * commands.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextMessageTest {

	@BeforeClass
	public static void startPeer() throws Exception {
		Phone.startPeer();
	}

	@Test
	public void sendsTheNameAndTextToTheSelectedPeer() throws Exception {
		MIDlet midlet = Phone.start(Phone.DESCRIPTOR);
		// The name the MIDlet sends is its own device's friendly name; this thread's default stack
		// is the phone's, set by Phone.start.
		String name = LocalDevice.getLocalDevice().getFriendlyName();
		Phone.selectPeer(midlet);
		Phone.sendText(midlet, "Привет, мир");
		assertArrayEquals(("t" + name + "\rПривет, мир").getBytes("UTF-8"), Phone.nextReceived());
		Phone.sendText(midlet, "");
		assertArrayEquals(("t" + name + "\r").getBytes("UTF-8"), Phone.nextReceived());
		// After sending, even an empty text, the MIDlet is back on the device list.
		assertSame(Phone.deviceList(midlet), Phone.current(midlet));
	}

	@Test
	public void receivesTextsAndNotifiesWhenAsked() throws Exception {
		MIDlet midlet = Phone.start(Phone.DESCRIPTOR);
		Form messages = Phone.messages(midlet);
		Phone.saveSettings(midlet, false, false, true); // no notifications
		// An "x" message is not a text: only the "t" message after it reaches the form, so the
		// form then holds one item.
		Phone.peerSends(midlet, "xнеизвестный тип".getBytes("UTF-8"));
		Phone.peerSends(midlet, "tВася\rПривет, Петя".getBytes("UTF-8"));
		Phone.await(() -> messages.size() == 1);
		assertEquals("Вася: ", messages.get(0).getLabel());
		assertEquals("Привет, Петя", ((StringItem) messages.get(0)).getText());
		// Gives a notification time to appear, so the next check shows that none came while the
		// second setting was off.
		Thread.sleep(300);
		assertSame(Phone.deviceList(midlet), Phone.current(midlet));

		Phone.saveSettings(midlet, false, true, true);
		Phone.peerSends(midlet, "tВася\rЕщё".getBytes("UTF-8"));
		Phone.await(() -> Phone.current(midlet) instanceof Alert);
		assertEquals("Вам пришло сообщение: Ещё", ((Alert) Phone.current(midlet)).getString());
		Phone.await(() -> messages.size() == 2);
		// A server takes message after message in one call: its stack does not grow with them.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			assertTrue(Arrays.stream(stack).filter(f -> f.getMethodName().equals("waitForClient")).count() <= 1);
		}
	}

	@Test
	public void messagesShowClearAndGoBack() throws Exception {
		MIDlet midlet = Phone.start(Phone.DESCRIPTOR);
		Form messages = Phone.messages(midlet);
		Phone.peerSends(midlet, "tВася\rПривет".getBytes("UTF-8"));
		Phone.await(() -> Phone.current(midlet) instanceof Alert);
		Phone.press(midlet, "OK");
		Phone.await(() -> Phone.current(midlet) == Phone.deviceList(midlet));
		Phone.press(midlet, "Сообщения");
		Phone.await(() -> Phone.current(midlet) == messages);
		Phone.press(midlet, "Очистить");
		assertEquals(0, messages.size());
		Phone.press(midlet, "Назад");
		Phone.await(() -> Phone.current(midlet) == Phone.deviceList(midlet));
	}
}
