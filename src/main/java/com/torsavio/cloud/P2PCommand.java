package com.torsavio.cloud;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * IO control numbers and payload layouts shared with the camera. Every reply is its request number
 * plus one. Numbers are little-endian unless noted.
 */
public class P2PCommand {
	public static final int IOTYPE_SETSTREAMCTRL_REQ = 800;
	public static final int IOTYPE_GETSTREAMCTRL_REQ = 802;
	public static final int IOTYPE_DEVINFO_REQ = 816;
	public static final int IOTYPE_NETINFO_REQ = 1082;
	/** [ch int][start STimeDay][end STimeDay][event][status][2 pad]; the reply is described in P2PTunnel.GetEventList. */
	public static final int IOTYPE_LISTEVENT_REQ = 792;
	/** [ch int][command int][param int][STimeDay]; reply [command int][result int][duration ms int]. */
	public static final int IOTYPE_RECORD_PLAYCONTROL_REQ = 794;
	public static final int IOTYPE_RECORD_PLAYCONTROL_RESP = 795;
	/** [ch int][STimeDay]; reply [result int]. */
	public static final int IOTYPE_DELETE_RECORD_REQ = 912;
	/** [old 32][new 32]; reply [result int]. */
	public static final int IOTYPE_SETPASSWORD_REQ = 826;
	/** [ssid 32][password 32][mode][enctype][2 pad]; reply [result int]. */
	public static final int IOTYPE_SETWIFI_REQ = 834;

	public static final int PLAYCONTROL_PAUSE = 0;
	public static final int PLAYCONTROL_STOP = 1;
	public static final int PLAYCONTROL_END = 7;
	public static final int PLAYCONTROL_START = 16;

	/** Size of one event entry in the event list reply. */
	public static final int EVENT_ENTRY_SIZE = 20;

	/**
	 * A wall-clock time in 8 bytes: year (16 bits), month, day, weekday, hour, minute, second.
	 */
	public static class STimeDay {
		public byte[] mBuf;
		public short year;
		public byte month;
		public byte day;
		public byte wday;
		public byte hour;
		public byte minute;
		public byte second;

		public STimeDay(byte[] data) {
			mBuf = new byte[8];
			System.arraycopy(data, 0, mBuf, 0, 8);
			year = (short) ((data[0] & 0xFF) | ((data[1] & 0xFF) << 8));
			month = data[2];
			day = data[3];
			wday = data[4];
			hour = data[5];
			minute = data[6];
			second = data[7];
		}

		/**
		 * The fields read in UTC when utc is set, else in the default time zone.
		 */
		public long getTimeInMillis(boolean utc) {
			Calendar cal = Calendar.getInstance(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
			cal.clear();
			cal.set(year, month - 1, day, hour, minute, second);
			return cal.getTimeInMillis();
		}

		/**
		 * The 8 bytes of the wall-clock fields that millis has in UTC.
		 */
		public static byte[] parseContent(long millis) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.setTimeInMillis(millis);
			int year = cal.get(Calendar.YEAR);
			return new byte[] { (byte) year, (byte) (year >> 8), (byte) (cal.get(Calendar.MONTH) + 1),
					(byte) cal.get(Calendar.DAY_OF_MONTH), (byte) (cal.get(Calendar.DAY_OF_WEEK) - 1),
					(byte) cal.get(Calendar.HOUR_OF_DAY), (byte) cal.get(Calendar.MINUTE), (byte) cal.get(Calendar.SECOND) };
		}
	}

	/** [ch int][4 reserved] */
	public static class SMsgAVIoctrlGetStreamCtrlReq {
		public static byte[] parseContent(int channel) {
			byte[] result = new byte[8];
			Packet.intToByteArray_Little(channel, result, 0);
			return result;
		}
	}

	/** [ch int][quality][3 reserved] */
	public static class SMsgAVIoctrlSetStreamCtrlReq {
		public static byte[] parseContent(int channel, byte quality) {
			byte[] result = new byte[8];
			Packet.intToByteArray_Little(channel, result, 0);
			result[4] = quality;
			return result;
		}
	}

	public static class Packet {
		public static int byteArrayToInt_Little(byte[] data, int offset) {
			return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16)
					| ((data[offset + 3] & 0xFF) << 24);
		}

		public static long byteArrayToLong_Little(byte[] data, int offset) {
			return (byteArrayToInt_Little(data, offset) & 0xFFFFFFFFL) | ((long) byteArrayToInt_Little(data, offset + 4) << 32);
		}

		public static void intToByteArray_Little(int value, byte[] data, int offset) {
			for (int i = 0; i < 4; i++) {
				data[offset + i] = (byte) (value >> (8 * i));
			}
		}

		public static void longToByteArray_Little(long value, byte[] data, int offset) {
			intToByteArray_Little((int) value, data, offset);
			intToByteArray_Little((int) (value >> 32), data, offset + 4);
		}

		/**
		 * The text's UTF-8 bytes in a zero-filled field of size bytes at offset, cut to fit.
		 */
		public static void stringToBytes(String text, byte[] data, int offset, int size) {
			byte[] b = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
			System.arraycopy(b, 0, data, offset, Math.min(b.length, size));
		}
	}
}
