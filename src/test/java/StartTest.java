/*
 * Checks the start-up paths: the MIDlet begins a discovery and opens a Bluetooth server at once,
 * refuses a descriptor whose vendor text was changed, shows the about text from the resources, and
 * ends on "Выход".
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

	@Test
	public void startsFromItsOwnDescriptorOnly() throws Exception {
		MIDlet midlet = Phone.start(Phone.DESCRIPTOR);
		assertEquals("Идёт поиск...", Phone.current(midlet).getTitle());
		assertTrue(Phone.serverUrl(midlet).startsWith("btspp://"));

		// A copy of the MIDlet's own descriptor in which "Demo Soft" is replaced by "Other Soft"
		// and nothing else changes.
		Path foreign = Files.createTempFile("foreign", ".jad");
		Files.write(foreign, new String(Files.readAllBytes(Paths.get(Phone.DESCRIPTOR)), "UTF-8")
				.replace("Demo Soft", "Other Soft").getBytes("UTF-8"));
		// Runs on its own thread so that the main thread can watch for the alert while the start
		// is under way; join then waits for that start to return.
		Thread start = new Thread(() -> {
			try {
				Phone.start(foreign.toString());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		start.start();
		Phone.await(() -> Phone.current(MIDletBridge.getCurrentMIDlet()) instanceof Alert);
		MIDlet refused = MIDletBridge.getCurrentMIDlet();
		assertEquals("Ошибка: Приложение повреждено", ((Alert) Phone.current(refused)).getString());
		start.join();
		// The refused MIDlet no longer has a MicroEmulator context, the same check used after
		// "Выход" below.
		assertNull(MIDletBridge.getMIDletContext(refused));
	}

	@Test
	public void aboutShowsTheAboutText() throws Exception {
		MIDlet midlet = Phone.start(Phone.DESCRIPTOR);
		Phone.press(midlet, "О программе");
		Phone.await(() -> Phone.current(midlet) instanceof Form);
		Form about = (Form) Phone.current(midlet);
		assertEquals("О программе", about.getTitle());
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/resources/about.txt")), "UTF-8"),
				((StringItem) about.get(0)).getText());
		Phone.press(midlet, "Назад");
		Phone.await(() -> Phone.current(midlet) == Phone.deviceList(midlet));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		MIDlet midlet = Phone.start(Phone.DESCRIPTOR);
		Phone.press(midlet, "Выход");
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
