/*
 * Stand-in for the phone's media device (JSR-135 Manager, microphone, speaker and AMR codec), which
 * can't be had here. It takes the place of MicroEmulator's Manager, ahead of it on the classpath,
 * with only the two createPlayer forms that the MIDlet calls. The microphone hears the file named by
 * the system property "microphone"; the speaker prints one line with the content type and the byte
 * count of what it plays.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.microedition.media.control.RecordControl;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		String microphone = System.getProperty("microphone");
		if (!"capture://audio".equals(locator) || microphone == null || !new File(microphone).isFile()) {
			throw new MediaException("No capture device for " + locator);
		}
		return new DevicePlayer("audio/amr", null, new File(microphone));
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (!"audio/amr".equals(type) && !"audio/x-wav".equals(type)) {
			throw new MediaException("Unsupported content type " + type);
		}
		ByteArrayOutputStream media = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int count;
		while ((count = stream.read(chunk)) != -1) {
			media.write(chunk, 0, count);
		}
		return new DevicePlayer(type, media.toByteArray(), null);
	}

	/** Plays bytes on the speaker, or, made for "capture://audio", records what the microphone hears. */
	static final class DevicePlayer implements Player, RecordControl {
		private final String type;
		private final byte[] media;
		private final File microphone;
		private OutputStream recordStream;
		private int state = UNREALIZED;
		private long mediaTime;

		DevicePlayer(String type, byte[] media, File microphone) {
			this.type = type;
			this.media = media;
			this.microphone = microphone;
		}

		public void realize() {
			if (state < REALIZED) {
				state = REALIZED;
			}
		}

		public void prefetch() {
			if (state < PREFETCHED) {
				state = PREFETCHED;
			}
		}

		public void start() {
			if (state == CLOSED) {
				throw new IllegalStateException("Player is closed");
			}
			if (state != STARTED && media != null) {
				System.out.println("Speaker: " + type + ", " + media.length + " bytes");
			}
			state = STARTED;
		}

		public void stop() {
			if (state == STARTED) {
				state = PREFETCHED;
			}
		}

		public void deallocate() {
		}

		public void close() {
			state = CLOSED;
		}

		public long setMediaTime(long now) {
			mediaTime = now;
			return now;
		}

		public long getMediaTime() {
			return mediaTime;
		}

		public int getState() {
			return state;
		}

		public long getDuration() {
			return TIME_UNKNOWN;
		}

		public String getContentType() {
			return type;
		}

		public void setLoopCount(int count) {
		}

		public void addPlayerListener(PlayerListener playerListener) {
		}

		public void removePlayerListener(PlayerListener playerListener) {
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public Control getControl(String controlType) {
			return microphone != null && controlType.endsWith("RecordControl") ? this : null;
		}

		public void setRecordStream(OutputStream stream) {
			recordStream = stream;
		}

		public void startRecord() {
		}

		public void stopRecord() {
		}

		public void commit() throws IOException {
			recordStream.write(Files.readAllBytes(microphone.toPath()));
		}
	}
}
