/*
 * Checks Bytes conversions between a long and big-endian bytes: 258 becomes {01, 02} and back,
 * length 4 pads to {0, 0, 01, 02}, and offset 1 with length 2 reads 0xff01.
 */
package pri.nightmare.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Long to big-endian bytes and back. */
public class BytesTest {

	@Test
	public void longRoundTripsThroughSmallestByteArray() {
		byte[] bytes = new Bytes(258).getBytes();
		assertArrayEquals(new byte[] { 0x01, 0x02 }, bytes);
		assertEquals(258, new Bytes(bytes).getValue());
	}

	@Test
	public void fixedLengthPadsWithLeadingZeros() {
		assertArrayEquals(new byte[] { 0, 0, 0x01, 0x02 }, new Bytes(258, 4).getBytes());
		assertEquals(0xff01L, Bytes.byteArrayToLong(new byte[] { 9, (byte) 0xff, 0x01 }, 1, 2));
	}
}
