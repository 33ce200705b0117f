import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

/**
 * Test helper: the MIDlet started in MicroEmulator (headless, memory RMS) from a descriptor, as the
 * phone starts it, on BlueCove's emulated radio; and a peer phone beside it, with its own device and
 * the messenger's service (UUID 0x8282), whose received messages land in {@link #received}.
 */
final class Phone {
	static final String DESCRIPTOR = "target/classes/META-INF/MANIFEST.MF";
	static Object phoneStack, peerStack;
	static String peerName;
	static final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
	/** What the test JVM printed, the speaker's lines among it. */
	static final StringBuffer printed = new StringBuffer();

	static {
		System.setOut(new PrintStream(new FilterOutputStream(System.out) {
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				printed.append(new String(b, off, len, "UTF-8"));
			}
		}, true));
	}

	/**
	 * Starts the MIDlet on a new phone (memory record stores) from the descriptor file and returns the
	 * current MIDlet: once started, the device list shows.
	 */
	static MIDlet start(String descriptor) throws Exception {
		newDevice();
		Headless.main(new String[] { "--propertiesjad", descriptor, "Main" });
		return started();
	}

	/** Starts the MIDlet again on the same phone, which keeps its record stores. */
	static MIDlet restart() throws Exception {
		newDevice();
		((Common) field(Common.class, "instance")).initMIDlet(true);
		return started();
	}

	/** Each start gets a new Bluetooth device, so that no earlier MIDlet's discovery or server stands in the way. */
	private static void newDevice() throws Exception {
		if (phoneStack != null) {
			BlueCoveImpl.releaseThreadBluetoothStack();
		}
		EmulatorTestsHelper.useThreadLocalEmulator();
		phoneStack = BlueCoveImpl.getThreadBluetoothStackID();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(phoneStack);
	}

	private static MIDlet started() throws Exception {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet.getClass().getName().equals("Main")) {
			await(() -> current(midlet) == deviceList(midlet));
		}
		return midlet;
	}

	static List deviceList(MIDlet midlet) throws Exception {
		return (List) field(field(midlet, "client"), "deviceList");
	}

	static int indexOf(List list, String name) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Waits for the peer in the device list and selects it. */
	static void selectPeer(MIDlet midlet) throws Exception {
		List list = deviceList(midlet);
		await(() -> indexOf(list, peerName) >= 0);
		list.setSelectedIndex(indexOf(list, peerName), true);
	}

	static Form messages(MIDlet midlet) throws Exception {
		return (Form) field(field(midlet, "client"), "messagesForm");
	}

	/** Opens "Настройки" and returns its three choices. */
	static ChoiceGroup showSettings(MIDlet midlet) throws Exception {
		press(midlet, "Настройки");
		await(() -> current(midlet) instanceof Form);
		return (ChoiceGroup) ((Form) current(midlet)).get(0);
	}

	/** Sets the three choices in "Настройки" and saves them. */
	static void saveSettings(MIDlet midlet, boolean... choices) throws Exception {
		showSettings(midlet).setSelectedFlags(choices);
		press(midlet, "Сохранить");
		await(() -> current(midlet) == deviceList(midlet));
	}

	/** Sends the text to the selected device: the select key, "Ваше сообщение:", "Отправить". */
	static void sendText(MIDlet midlet, String text) throws Exception {
		key(midlet, -5); // the select key: the list's "Отправить"
		await(() -> current(midlet) instanceof TextBox);
		TextBox box = (TextBox) current(midlet);
		assertEquals("Ваше сообщение: ", box.getTitle());
		box.setString(text);
		press(midlet, "Отправить");
	}

	/** The URL of the MIDlet's open server. */
	static String serverUrl(MIDlet midlet) throws Exception {
		Object notifier = field(field(midlet, "server"), "connectionNotifier");
		return LocalDevice.getLocalDevice().getRecord((Connection) notifier).getConnectionURL(0, false);
	}

	/** Starts the peer phone: it serves the messenger's service and keeps what it receives. */
	static void startPeer() throws Exception {
		EmulatorTestsHelper.runNewEmulatorStack(() -> {
			try {
				peerStack = BlueCoveImpl.getThreadBluetoothStackID();
				peerName = LocalDevice.getLocalDevice().getFriendlyName();
				StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector
						.open("btspp://localhost:8282;name=Peer");
				while (true) {
					StreamConnection connection = notifier.acceptAndOpen();
					byte[] bytes = readAll(connection.openInputStream());
					connection.close();
					received.put(bytes);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		await(() -> peerName != null);
	}

	/** The peer connects to the MIDlet's server and writes the bytes. */
	static void peerSends(MIDlet midlet, byte[] bytes) throws Exception {
		String url = serverUrl(midlet);
		BlueCoveImpl.setThreadBluetoothStackID(peerStack);
		try {
			StreamConnection connection = (StreamConnection) MicroeditionConnector.open(url);
			OutputStream out = connection.openOutputStream();
			out.write(bytes);
			out.close();
			connection.close();
		} finally {
			BlueCoveImpl.setThreadBluetoothStackID(phoneStack);
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			bytes.write(b);
		}
		in.close();
		return bytes.toByteArray();
	}

	static byte[] nextReceived() throws InterruptedException {
		byte[] bytes = received.poll(20, TimeUnit.SECONDS);
		assertTrue("the peer received nothing", bytes != null);
		return bytes;
	}

	static Displayable current(MIDlet midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Chooses the command with this label on the current screen, as the phone's soft keys do. */
	static void press(MIDlet midlet, String label) throws Exception {
		Displayable screen = current(midlet);
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(screen)) {
			if (((Command) c).getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) c, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen);
	}

	static void key(MIDlet midlet, int keyCode) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void await(Check condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.ok()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static Object call(Object owner, String method) throws Exception {
		return owner.getClass().getMethod(method).invoke(owner);
	}

	/** A field of the MIDlet's objects, which live in MicroEmulator's MIDlet class loader. */
	static Object field(Object owner, String name) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}
}
