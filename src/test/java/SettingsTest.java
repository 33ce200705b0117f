/*
 * Checks the "Настройки" screen round trip: "Назад" drops unsaved choices, "Сохранить" writes them
 * to the "seting" record store, and a restart on the same phone loads them back. assertShown reads
 * the group's flags into an array the size of the group and compares them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

	private static void assertShown(boolean[] expected, ChoiceGroup options) {
		boolean[] shown = new boolean[options.size()];
		options.getSelectedFlags(shown);
		assertArrayEquals(expected, shown);
	}

	@Test
	public void savesTheChoicesAndTheNextStartLoadsThem() throws Exception {
		MIDlet midlet = Phone.start(Phone.DESCRIPTOR);
		ChoiceGroup options = Phone.showSettings(midlet);
		assertEquals("Настройки", Phone.current(midlet).getTitle());
		assertEquals("Принимать и воспроизводить звук. сообщения", options.getString(2));
		// Defaults on a fresh phone: the first choice off, the second and third on.
		assertShown(new boolean[] { false, true, true }, options);
		options.setSelectedFlags(new boolean[] { true, false, false });
		Phone.press(midlet, "Назад");
		Phone.await(() -> Phone.current(midlet) == Phone.deviceList(midlet));
		options = Phone.showSettings(midlet);
		assertShown(new boolean[] { false, true, true }, options);
		options.setSelectedFlags(new boolean[] { true, false, true });
		Phone.press(midlet, "Сохранить");
		Phone.await(() -> Phone.current(midlet) == Phone.deviceList(midlet));
		RecordStore store = RecordStore.openRecordStore("seting", false);
		// Record 1 keeps one byte per choice, so true, false, true is stored as 1, 0, 1.
		assertArrayEquals(new byte[] { 1, 0, 1 }, store.getRecord(1));
		store.closeRecordStore();

		MIDlet next = Phone.restart();
		assertNotSame(midlet, next);
		assertShown(new boolean[] { true, false, true }, Phone.showSettings(next));
	}
}
