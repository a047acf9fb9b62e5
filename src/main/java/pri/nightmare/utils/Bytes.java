/*
 * Converts between long values and big-endian byte arrays. The long constructors fill only bytes
 * and the array constructors fill only value, so the other getter returns null or 0.
 */
package pri.nightmare.utils;

public class Bytes {
	private long value;
	private byte[] bytes;

	public Bytes(long num){
		bytes = longToByteArray(num, -1);
	}
	public Bytes(long num, int length){
		bytes = longToByteArray(num, length);
	}
	public Bytes(byte[] bytes) {
		this(bytes, 0, bytes.length);
	}
	public Bytes(byte[] bytes, int offset, int length) {
		value = byteArrayToLong(bytes, offset, length);
	}
	public static long byteArrayToLong(byte[] bytes, int offset, int length) {
		long value = 0;
		// 由高位到低位
		for (int i = offset; i < offset + length; i++) {
			// High byte first: {0x01, 0x02} gives 0x0102 = 258.
			value += (bytes[i] & 0xffL) << (8 * (length - i + offset - 1));
		}
		return value;
	}
	public static byte[] longToByteArray(long num, int byteNum) {
		byte[] byteArray;
		if(byteNum == -1){
			// smallest number of bytes that holds num
			byteNum = (Long.SIZE - Long.numberOfLeadingZeros(num) + 7) / 8;
		}
		byteArray = new byte[byteNum];
		for (int i = 0; i < byteNum; i++) {
			// An explicit length shorter than needed drops the high-order bytes.
			byteArray[i] = (byte) (num >> (byteNum - i - 1) * 8);
			byteArray[i] &= 0xff;
		}
		return byteArray;
	}
	public byte[] getBytes() {
		return bytes;
	}
	public long getValue() {
		return value;
	}
}
