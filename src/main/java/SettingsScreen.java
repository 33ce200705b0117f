/*
 * Keeps three on/off options in public fields that other code reads: sounds after sending, message
 * notification, and receiving sound messages. load reads them from record 1 of the "seting" record
 * store. show builds a new form whose checkboxes mirror the current fields. Saving copies the
 * boxes back into the fields and writes one byte per option, 1 for on and 0 for off. Both Save and
 * Back return to the client's device list.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

public final class SettingsScreen implements CommandListener {

	public Display display;
	public Main app;

	public Form settingsForm;	
	public Command backCommand = new Command("Назад", Command.BACK, 1);
	public Command saveCommand = new Command("Сохранить", Command.OK, 0);
	public ChoiceGroup optionsGroup;
	/**
	 * These defaults stay in effect when no stored record exists or it cannot be read.
	 */
	public boolean soundsEnabled = false;
	public boolean notificationsEnabled = true;
	public boolean receiveSoundsEnabled = true;

	public SettingsScreen(Main application) {
		this.app = application;
		display = application.display;
	}
	
	public final void load() {
		try {
			RecordStore store;
			byte[] settingsData;			
			// The false flag means a missing store is not created. The exception is swallowed and
			// the defaults remain.
			store = RecordStore.openRecordStore("seting", false);				
			settingsData = store.getRecord(1);
			// A record shorter than three bytes throws here or below. Options read before the
			// short index keep their new values.
			if (settingsData[0] == 0) {
				soundsEnabled = false;
			} else {
				soundsEnabled = true;
			}
			if (settingsData[1] == 0) {
				notificationsEnabled = false;
			} else {
				notificationsEnabled = true;
			}
			if (settingsData[2] == 0) {
				receiveSoundsEnabled = false;
			} else {
				receiveSoundsEnabled = true;
			}
			store.closeRecordStore();
		} catch (Exception exc) {
		}
	}

	/**
	 * Any failure to open or write is silently ignored, so the fields can differ from what is
	 * stored.
	 */
	private static void save(byte[] settingsData) {
		RecordStore store;
		try {
			store = RecordStore.openRecordStore("seting", true);
			// The first addRecord in a new store gets record id 1, which both this setRecord and
			// load depend on.
			if (store.getNumRecords() != 0) {
				store.setRecord(1, settingsData,0,settingsData.length);
			} else {
				store.addRecord(settingsData, 0, settingsData.length);
			}
			store.closeRecordStore();
		} catch (Exception exc) {
		}
	}
	
	public final void show() {
		settingsForm = new Form("Настройки");
		settingsForm.setCommandListener(this);
		settingsForm.addCommand(saveCommand);
		settingsForm.addCommand(backCommand);
		// Append order fixes indices 0, 1 and 2, which match the byte positions in the stored
		// record.
		optionsGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
                optionsGroup.append("Звуки", null);	
                optionsGroup.append("Уведомление о сообщении", null);
                optionsGroup.append("Принимать и воспроизводить звук. сообщения", null);
		if (soundsEnabled) {
			optionsGroup.setSelectedIndex(0, true);
		}
		if (notificationsEnabled) {
			optionsGroup.setSelectedIndex(1, true);
		}
		if(receiveSoundsEnabled){
			optionsGroup.setSelectedIndex(2, true);
		}
		settingsForm.append(optionsGroup);
		display.setCurrent(settingsForm);
	}

	private void apply() {
		// The group always holds three entries here, so this gives the three-byte record that load
		// expects.
		byte[] settingsData = new byte[optionsGroup.size()];

		if (optionsGroup.isSelected(0)) {
			soundsEnabled = true;
			settingsData[0] = 1;
		} else {
			soundsEnabled = false;
			settingsData[0] = 0;
		}

		if (optionsGroup.isSelected(1)) {
			notificationsEnabled = true;
			settingsData[1] = 1;
		} else {
			notificationsEnabled = false;
			settingsData[1] = 0;
		}
		
		if (optionsGroup.isSelected(2)) {
			receiveSoundsEnabled = true;
			settingsData[2] = 1;
		} else {
			receiveSoundsEnabled = false;
			settingsData[2] = 0;
		}
                
		save(settingsData);
		display.setCurrent(app.client.deviceList);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			display.setCurrent(app.client.deviceList);
		} else if (c == saveCommand) {
			apply();
		}

	}
}
