/*
 * Stateless static helpers that convert between numbers, byte arrays, chars, hex strings and BCD
 * digits for packed binary data. Every multi-byte conversion here is big-endian, so encoders pair
 * with decoders: intToByteArray with byteArrayToInt, shortToBytes with bytesToShort, charToByteArr
 * with byteArrToChar, longToBytes with bytes2Long, and bytes2HexString with hex2ByteArray. Methods
 * differ on bad input: some return null, 0 or a zero-filled array, while others let index, parse
 * or buffer exceptions through, so each caller must follow that method's own rule.
 */
package com.dordatia.operator.smart_link.utils;

import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class ConvertUtils {

	/**
	 * byte 转 short
	 * 
	 * @param b
	 * @return
	 */
	public static short bytesToShort(byte[] b) {
		// Needs at least two bytes, with b[0] as the high byte; the result is signed, so {0xFF,
		// 0xFE} gives -2.
		return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
	}

	/**
	 * int 转 byte
	 * 
	 * @param b
	 * @return
	 */
	public static byte intToByte(Integer b) {
		// Keeps only the low 8 bits, so 300 becomes 44; a null argument throws
		// NullPointerException on unboxing.
		return b.byteValue();
	}

	/**
	 * @abstract 字节数组 -> 整形
	 * 
	 * @param res
	 *            字节数组
	 * @param startIndex
	 *            开始转换位置
	 * @return
	 */
	public static int byteArrayToInt(byte[] res, int startIndex) {
		int targets = 0;
		// Reads up to four bytes from startIndex; if the array ends first, the missing low bytes
		// stay zero, so {0x01, 0x02} from index 0 gives 0x01020000. The shifted bytes never
		// overlap, so += acts like OR.
		for (int i = 0; i < 4; i++) {
			if (i + startIndex >= res.length) {
				break;
			}
			int offset = (4 - 1 - i) * 8;
			targets += (res[i + startIndex] & 0xff) << offset; // 往高位游
		}
		return targets;
	}

	/**
	 * @abstract 字节数组 -> 无符号2字节数
	 * 
	 * @param src
	 *            字节数组
	 * @return
	 */
	public static int byte2ToUnsignedShort(byte[] src) {
		int value = 0;
		for (int i = 0; i < src.length; i++) {
			// Folds every byte of the array, not just two, so {0x12, 0x34} gives 4660; past four
			// bytes the earliest ones shift out of the int.
			value = (value << 8) | (src[i] & 0xff);
		}
		return value;
	}

	/**
	 * @abstract 字节数组 -> 无符号2字节数
	 *
	 * @param src
	 *            字节数组
	 * @param offset
	 *            开始转换位置
	 * @return
	 */
	public static int byte2ToUnsignedShort(byte[] src, int offset) {
		int value = 0;
		byte b1 = src[offset];
		byte b2 = src[offset + 1];
		value = ((b1 & 0xff) << 8) | (b2 & 0xff);
		return value;
	}

	/**
	 * @abstract 字节数组 -> 整形
	 * 
	 * @param ary
	 *            字节组
	 * @return
	 */
	public static int byteArrayToInt(byte[] ary) {
		if (ary.length == 4) {
			return (0xff & ary[3])
					| ((0xff & ary[2]) << 8)
					| ((0xff & ary[1]) << 16)
					| ((0xff & ary[0]) << 24);
		} else if (ary.length == 2) {
			// Two bytes are zero-padded on the left, so they decode unsigned: {0xFF, 0xFF} gives
			// 65535.
			byte[] padded = {0x00, 0x00, ary[0], ary[1]};
			return (0xff & padded[3]) | ((0xff & padded[2]) << 8)
					| ((0xff & padded[1]) << 16)
					| ((0xff & padded[0]) << 24);
		} else {
			// Any other length yields 0, which looks the same as a real zero.
			return 0;
		}
	}

	public static void main(String[] args) {
		// {3, -14, 2, 72} is 0x03F20248, so this prints 66191944; the intToByteArray result is
		// discarded.
		intToByteArray(800);
		byte[] ss = {03, -14, 02, 72};
		System.out.println(ConvertUtils.byteArrayToInt(ss));
		System.out.println();
	}

	public static byte[] longToBytes(long x) {
		ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
		// An absolute putLong leaves the position at 0, so array() returns the eight bytes without
		// a flip.
		buffer.putLong(0, x);
		return buffer.array();
	}

	public static long bytesToLong(byte[] buffer) {
		// Four bytes are widened by putting four zero bytes in front. For other lengths flip sets
		// the limit to the bytes written, so fewer than eight makes getLong throw
		// BufferUnderflowException. The Buffer cast keeps flip callable on runtimes before Java 9.
		if (buffer.length == 4){
			byte[] data = {0x00, 0x00,0x00, 0x00, buffer[0],buffer[1],buffer[2],buffer[3] };
			ByteBuffer b = ByteBuffer.allocate(8);
			b.put(data, 0, 8);
			((Buffer) b).flip();//need flip
			return b.getLong();
		}else {
			ByteBuffer b = ByteBuffer.allocate(8);
			b.put(buffer, 0, buffer.length);
			((Buffer) b).flip();//need flip
			return b.getLong();
		}
	}

	public static long bytes2Long(byte[] src){
		long value = 0;
		for (int i=0; i<8; i++){
			// Reads exactly the first eight bytes; a shorter array throws
			// ArrayIndexOutOfBoundsException.
			value = (value << 8) | (src[i] & 0xff);
		}
		return value;
	}

	/*
	 * @param chars
	 * @return byte[]
	 * */
	public static byte[] getBytes(char[] chars) {
		Charset cs = Charset.forName("UTF-8");
		CharBuffer cb = CharBuffer.allocate(chars.length);
		cb.put(chars);
		((Buffer) cb).flip();
		ByteBuffer bb = cs.encode(cb);

		// The encoder's backing array can be longer than its output, so only the bytes up to limit
		// are copied; getChars trims the same way.
		return Arrays.copyOf(bb.array(), bb.limit());

	}

	/*
	 * @param bytes
	 * @return char[]
	 * */
	public static char[] getChars(byte[] bytes) {
		Charset cs = Charset.forName("UTF-8");
		ByteBuffer bb = ByteBuffer.allocate(bytes.length);
		bb.put(bytes);
		((Buffer) bb).flip();
		CharBuffer cb = cs.decode(bb);

		return Arrays.copyOf(cb.array(), cb.limit());

	}

	/**
	 * char 转 byte[]
	 *
	 * @param currentByte
	 * @return byte[2]
	 */
	public static byte[] charToByteArr(char currentByte) {
		byte[] returnBytes = new byte[2];
		returnBytes[0] = (byte) ((currentByte & 0xff00) >> 8);
		returnBytes[1] = (byte) (currentByte & 0xff);
		return returnBytes;
	}


	/**
	 * 将int转为长度为4的byte数组
	 *
	 * @param length
	 * @return
	 */
	public static byte[] intToByteArray(int length) {
		byte[] result = new byte[4];
		// 800 is 0x320, giving {0, 0, 3, 32}.
		result[0] = (byte) ((length >> 24) & 0xFF);
		result[1] = (byte) ((length >> 16) & 0xFF);
		result[2] = (byte) ((length >> 8) & 0xFF);
		result[3] = (byte) (length & 0xFF);
		return result;
	}

	/**
	 * byte[2]转换char
	 *
	 * @param cc
	 * @return
	 */
	public static char byteArrToChar(byte[] cc) {
		int highByte = (0xff & cc[0]) << 8;
		return (char) (highByte | (0xff & cc[1]));
	}

	/**
	 * ByteBuffer to byte[]
	 *
	 * @param bb
	 * @return
	 */
	public static byte[] byteBufferToByteArray(ByteBuffer bb) {
		// Copies indexes 0 to position - 1 with absolute gets, so it expects a buffer still being
		// written and leaves its position unchanged.
		byte[] bs = new byte[bb.position()];
		for (int i = 0; i < bb.position(); i++) {
			bs[i] = bb.get(i);
		}
		return bs;
	}

	/**
	 * String 转换16进制
	 *
	 * @param s
	 * @return
	 */
	public static String convertStringToHex(String s) {
		char[] chars = s.toCharArray();
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			// Digits are not zero-padded, so 'A' gives "41" but a char below 0x10 gives one digit.
			hex.append(Integer.toHexString((int) chars[i]));
		}
		return hex.toString();
	}

	public static String hexString2IpAddress(byte[] key) {
		// The bytes are read with the platform default charset and must spell exactly eight hex
		// characters; each pair becomes one decimal group, "ff" giving 255, with a dot before
		// every group but the first. Other lengths give null.
		String hexStr = new String(key);
		if (hexStr.length() != 8) {
			return null;
		} else {
			String point = "";
			for (int i = 0; i < hexStr.length(); i += 2) {
				if (!"".equals(point)) {
					point += ".";
				}
				point += Integer.parseInt(hexStr.substring(i, (i + 2)), 16);
			}
			return point;
		}
	}

	/**
	 * 16进制表示的字符串转换为ASCII字符串
	 *
	 * @param s 16进制表示的字符串
	 * @param delEnd 是否去掉末尾的00
	 * @return ASCII字符串
	 */
	public static String convertHexStringToAscii(String s, boolean delEnd) {
		StringBuilder str = new StringBuilder();
		StringBuilder decimalCodes = new StringBuilder();
		// Leading "00" pairs are always dropped, trailing ones only when delEnd is set, so
		// "004142" gives "AB".
		while (s.startsWith("00")) {
			s = s.substring(2);
		}
		if (delEnd) {
			while (s.endsWith("00")) {
				s = s.substring(0, s.length() - 2);
			}
		}

		// Stopping at length - 1 ignores an odd trailing digit.
		for (int i = 0; i < s.length() - 1; i += 2) {
			// 每2位16进制整数构造一个字节
			int j = Integer.parseInt(s.substring(i, i + 2), 16);
			str.append((char) j);
			decimalCodes.append(j);
		}
		return str.toString();
	}

	public static byte charToByte(char c) {
		// Only uppercase hex digits map to 0-15; anything else gives -1.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * 16进制表示的字符串转换为字节数组
	 *
	 * @param hexString 16进制表示的字符串
	 * @return byte[] 字节数组
	 */
	public static byte[] hexStringToBytes(String hexString) {
		int len = (hexString.length() / 2);

		byte[] result = new byte[len];

		for (int i = 0, j = 0; i < len; i++, j += 2) {

			// Parsing as Short reads "ff" as 255 before byteValue narrows it to -1; an odd
			// trailing character is ignored.
			result[i] = Short.valueOf(hexString.substring(j, j + 2), 16).byteValue();

		}

		return result;
	}

	/**
	 * 截取byte数组
	 *
	 * @param keys
	 * @param offset
	 * @param length
	 * @return
	 */
	public static byte[] subBytes(byte[] keys, int offset, int length) {
		// A range past the end returns all zeros: for a five-byte array, offset 3 and length 3
		// give three zero bytes.
		byte[] newByte = new byte[length];
		if (keys == null) {
			return null;
		}
		if(keys.length<(offset+length)){
			return newByte;
		}
		for (int i = 0; i < length; i++) {
			newByte[i] = keys[offset];
			offset++;
		}
		return newByte;
	}

	public static byte[] subBytes(byte[] keys, int offset) {
		// Null when offset is at or past the end; otherwise the buffer is sized to the tail, so
		// its backing array is the copy.
		if (keys.length <= offset) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.allocate(keys.length - offset);
		if (keys.length > offset) {
			for (int i = offset; i < keys.length; i++) {
				buffer.put(keys[i]);
			}
		}
		return buffer.array();
	}

	public byte[] subByte(byte[]input, int startIndex, int length){
		byte[] bt = new byte[length];
		System.arraycopy(input, startIndex, bt, 0, length);
		return bt;
	}

	/**
	 * 将字符串转为byte数组
	 *
	 * @param str
	 * @return
	 */
	public static byte[] hex2ByteArray(String str) {
		if (str != null && !str.isEmpty()) {
			str = str.toLowerCase();
			// For "1f", i = 0 reads indexes 0 and 1 into 0x1F, then index 2 passes the end and the
			// array returns, so an odd last character is dropped.
			byte[] byteArray = new byte[str.length() >> 1];
			int index = 0;
			for (int i = 0; i < str.length(); i++) {
				if (index + 1 > str.length() - 1) {
					return byteArray;
				}
				byte highDit = (byte) (Character.digit(str.charAt(index), 16) & 0xFF);
				byte lowDit = (byte) (Character.digit(str.charAt(index + 1), 16) & 0xFF);
				byteArray[i] = (byte) (highDit << 4 | lowDit);
				index += 2;
			}
			return byteArray;
		}
		return null;
	}

	/**
	 * 返回十六进制字符串
	 */
	public static String bytes2HexString(byte[] b) {
		StringBuilder ret = new StringBuilder("");
		if (b != null && b.length > 0) {
			for (int i = 0; i < b.length; i++) {
				// Each byte becomes exactly two lowercase characters; null or empty input gives
				// null rather than "".
				String hex = Integer.toHexString(b[i] & 0xFF);
				if (hex.length() < 2) {
					ret.append(0);
				}
				ret.append(hex);
			}
			return ret.toString().toLowerCase();
		}
		return null;
	}

	/**
	 * 获取小数点位数
	 *
	 * @param num
	 * @return
	 */
	public static int getNumberDecimalDigits(double num) {
		// Counts the digits after '.' in the plain decimal form of num with trailing zeros removed,
		// so 2.50 gives 1 and 3.0 gives 0.
		String numStr = String.valueOf(num);
		// String.valueOf uses E notation for very small or large values, so 1.0E-5 becomes
		// 0.000010 and then counts 5.
		if (numStr.contains("E")) {
			numStr = new BigDecimal(numStr).toPlainString();
		}
		String[] numStrs = numStr.split("\\.");
		if (numStrs.length == 2) {
			while (numStrs[1].endsWith("0")) {
				numStrs[1] = numStrs[1].substring(0, numStrs[1].length() - 1);
			}
			return numStrs[1].length();
		}
		return 0;
	}

	/**
	 * BCD码转字符串
	 *
	 * @param bytes
	 * @return
	 */
	public static String bcd2Str(byte[] bytes) {
		StringBuffer temp = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			temp.append((byte) ((bytes[i] & 0xf0) >>> 4));
			temp.append((byte) (bytes[i] & 0x0f));
		}
		// Nibbles are appended as decimal numbers, high first, and one leading "0" is dropped, so
		// {0x01, 0x23} gives "123"; an empty array throws StringIndexOutOfBoundsException.
		return temp.toString().substring(0, 1).equalsIgnoreCase("0") ? temp.toString().substring(1) : temp.toString();
	}

	public static int byteToInt(byte b) {
		// 0x12 gives 0x1200, 4608.
		int value = b & 0xFF;
		return value << 8;
	}

	public static byte[] shortToBytes(short x) {
		byte[] b = new byte[2];
		b[1] = (byte) (x & 0xff);
		b[0] = (byte) ((x >> 8) & 0xff);
		return b;
	}

}
