/*
 * Runs a Bluetooth messaging client for MIDP devices. The constructor builds the device list and
 * message form, then starts a general inquiry that fills the list with each found device's
 * friendly name. Sending a text or a recorded sound stores the bytes in payload and messageType,
 * then searches the selected device for a service record carrying both UUIDs. When a record's URL
 * starts with btspp, servicesDiscovered starts run on a new thread, which writes a type byte, an
 * optional length line and the payload. payload, messageType and connectionUrl are set on the UI
 * side and read by that sender thread.
 */
import java.io.OutputStream;
import java.util.Hashtable;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class BluetoothClient implements DiscoveryListener, Runnable, CommandListener {
	private Display display;
	public Main app;
	public Command sendCommand = new Command("Отправить", Command.OK, 0);
	public Command soundCommand = new Command("Звуковое сообщение", Command.OK, 1);
	public Command searchCommand = new Command("Поиск", Command.OK, 3);
	public Command messagesCommand = new Command("Сообщения", Command.OK, 2);
	public Command backCommand = new Command("Назад", Command.BACK, 3);
	public Command exitCommand = new Command("Выход", Command.EXIT, 10);
	public Command clearCommand = new Command("Очистить", Command.OK, 0);
	public Command aboutCommand = new Command("О программе", Command.OK, 5);
	public Command settingsCommand = new Command("Настройки", Command.OK, 4);	
	public List deviceList;
	public Form messagesForm;
	
	/**
	 * Maps friendly name to RemoteDevice, because the list only holds names. A duplicate name
	 * replaces the earlier device here, so both list rows resolve to the later device.
	 */
	private Hashtable devicesByName;
	private LocalDevice localDevice;
	private DiscoveryAgent discoveryAgent;
	private TextBox messageBox;
	private OutputStream outputStream;
	private StreamConnection connection;	
	private Image deviceIcon;
	private String connectionUrl;	
	public boolean serviceFound  = false;	
	private UUID rfcommUuid = new UUID(0x0003); 
	/**
	 * The false flag makes this a full-length UUID built from the Main.uuid string rather than a
	 * short one.
	 */
	public UUID appUuid = new UUID(Main.uuid,false);	
	public SoundNotifier soundPlayer = new SoundNotifier();
	public byte[] payload;
	/**
	 * 't' marks a text message and 's' a sound message. run also gives 'v' the length prefix.
	 */
	public char messageType = 't';	
	private RecordCanvas recordScreen;

	public BluetoothClient(Main application) {
		this.app = application;
		display = application.display;
		try {
			deviceIcon = Image.createImage("/bt.png");
		} catch (Exception exc) {
			app.message("Ошибка " + exc, 0);
		}
		try {
			localDevice = LocalDevice.getLocalDevice();
			discoveryAgent = localDevice.getDiscoveryAgent();
		} catch (Exception exc) {
			app.message("Ошибка " + exc, 0);
		}
		messagesForm = new Form("Сообщения");		
		messagesForm.addCommand(backCommand);
		messagesForm.addCommand(clearCommand);
		messagesForm.setCommandListener(this);
		deviceList = new List("Bluetooth устройства", List.IMPLICIT);
		deviceList.setSelectCommand(sendCommand);
		deviceList.addCommand(exitCommand);
		deviceList.addCommand(soundCommand);
		deviceList.addCommand(messagesCommand);
		deviceList.addCommand(searchCommand);
		deviceList.addCommand(settingsCommand);
		deviceList.addCommand(aboutCommand);
		deviceList.setCommandListener(this);
		startDiscovery();
		recordScreen = new RecordCanvas(app);
		recordScreen.setTitle("Запись сообщения");
	}

	private void startDiscovery() {
		try {
			deviceList.setTitle("Идёт поиск...");
			deviceList.deleteAll();
			display.setCurrent(deviceList);
			// A fresh table for each search, so names from an earlier inquiry no longer resolve.
			devicesByName = new Hashtable();
			// Returns at once. Devices arrive later through deviceDiscovered, and the end of the
			// search through inquiryCompleted.
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (Exception exc) {
			app.message("Ошибка " + exc, 0);
		}
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
		try {
			// The true flag asks the remote device over the air, which can fail. The device is
			// then reported and left out of both the table and the list.
			String name = device.getFriendlyName(true);
			devicesByName.put(name, device);
			deviceList.append(name, deviceIcon);
		} catch (Exception exc) {
			app.message("Ошибка " + exc, 0);
		}
	}

	public final void inquiryCompleted(int discType) {
		deviceList.setTitle("Blutooth устройства");
	}

	public final void serviceSearchCompleted(int transID, int respCode) {
	}

	public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {		
		// Stops at the first record whose URL is a btspp one. If none matches, connectionUrl keeps
		// the last URL examined but no thread starts.
		for (int i = 0; i < servRecord.length  && !serviceFound; i++) {
			connectionUrl = servRecord[i].getConnectionURL(0, false);
			if (connectionUrl.startsWith("btspp")) {
				serviceFound = true;
				System.out.print("Найден сервис " + connectionUrl);
			}
		}
		if (serviceFound){
			// Cleared before starting the sender, so the loop condition works again on the next
			// search.
			serviceFound = false;
			// Sending runs on its own thread, so the discovery callback does not block while the
			// connection opens and writes.
			new Thread(this).start();			
		}
		
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == searchCommand) {
			startDiscovery();
		} else if (c == sendCommand) {
			// sendCommand is both the list's select command and the text box's command, so the
			// current displayable decides whether to open the box or send.
			if (d == messageBox) {
				sendText();                                
			}
			if (d == deviceList) {
				openMessageBox();
			}
			
		} else if (c == soundCommand) {
			app.record.start();
			display.setCurrent(recordScreen);
		} else if (c == exitCommand) {
			app.notifyDestroyed();
		} else if (c == messagesCommand) {
			display.setCurrent(messagesForm);
		} else if (c == backCommand) {
			display.setCurrent(deviceList);
		} else if (c == clearCommand) {
			messagesForm.deleteAll();
		} else if (c == settingsCommand) {
			app.settings.show();
		} else if (c == aboutCommand) {
			TextScreen screen = new TextScreen(app);
			screen.showText("О программе", "/about.txt");
		}
	}

	public final void run() {
            System.out.println("Идёт отправка сообщения...");                                                
            try {
                connection = (StreamConnection) Connector.open(connectionUrl);
                outputStream = connection.openOutputStream();                                    
                // type byte, then for sound messages the length followed by '\r', then the payload
                outputStream.write(messageType);                                                                      
                if (messageType == 's' || messageType == 'v') {
                	// Example: a 1234-byte sound writes '1','2','3','4','\r' after the type byte.
                	// Text messages get no length, since their payload is name, '\r', then the
                	// text.
                	String length = String.valueOf(payload.length) + '\r';
                	outputStream.write(length.getBytes());
                }
                outputStream.write(payload);                                  
                if (app.settings.soundsEnabled) {
                    soundPlayer.play("/sent.wav");
                }                
                System.out.println("Сообщение отправлено");
                // Cleared only after a successful write. On failure the last payload stays in
                // place.
                payload = null;
                outputStream.close();
                connection.close();                    
            } catch (Exception exc) {            	
                app.message("Ошибка при отправке сообщения " + exc, 0);
                // Each close has its own empty catch, so a stream that was never opened does not
                // stop the connection from closing.
                try {
                    outputStream.close();
                } catch (Exception e) {}
                try {
                    connection.close();
                } catch (Exception e) {}
            }
        }

	private void openMessageBox() {
		// A new box on every open, holding up to 1000 characters. commandAction compares against
		// this latest instance.
		messageBox = new TextBox("Ваше сообщение: ", "", 1000, TextField.ANY);
		messageBox.addCommand(sendCommand);
		messageBox.addCommand(backCommand);
		messageBox.setCommandListener(this);
		display.setCurrent(messageBox);
	}
	
	public final void sendSound() {
    	System.out.println("Подготовка к отправке звукового сообщения");
                // The recorded bytes are taken before the service search, so run finds them in
                // payload once a service is found.
                payload = app.record.stopAndGetBytes();
                messageType = 's';
		try {    			
			// The target is the list row selected now, resolved through its name.
			RemoteDevice device = (RemoteDevice) devicesByName.get(deviceList.getString(deviceList.getSelectedIndex()));
			UUID uuids[] = new UUID[2];
    		uuids[0] = rfcommUuid;
    		uuids[1] = appUuid;
    		// A null attribute set asks only for the default attributes, which include the
    		// protocol list that getConnectionURL needs.
    		discoveryAgent.searchServices(null, uuids, device, this);
    	} catch (Exception e) {
    		System.out.println("Ошибка sendSound" + e);
    	}
		// Returns to the list whether or not the search could start.
		display.setCurrent(deviceList);
    }
	
    private void sendText() {
    	messageType = 't';    	
    	try {
    		// Example: a local name "Phone" and the text "Hi" give the UTF-8 bytes of "Phone\rHi",
    		// so the receiver can split the sender's name from the text at '\r'.
    		payload = (localDevice.getFriendlyName() + '\r' + messageBox.getString()).getBytes("UTF-8");
    	} catch (Exception e) {
			System.out.println("Ошибка " + e);
		}
    	try {    			
    		RemoteDevice device = (RemoteDevice) devicesByName.get(deviceList.getString(deviceList.getSelectedIndex()));
    		UUID uuids[] = new UUID[2];
    		uuids[0] = rfcommUuid;
    		uuids[1] = appUuid;
    		discoveryAgent.searchServices(null, uuids, device, this);
    		display.setCurrent(deviceList);
    	} catch (Exception e) {
    		System.out.println("Ошибка sendText " + e);
    	}
    }

}
