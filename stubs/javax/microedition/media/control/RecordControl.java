/*
 * JSR-135 RecordControl, missing from MicroEmulator: only the members that VoiceRecorder calls.
 * The capture player of the media device stand-in (javax.microedition.media.Manager) gives it.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

	void setRecordStream(OutputStream stream);

	void startRecord();

	void stopRecord();

	void commit() throws IOException;
}
