/*
 * Computes the reflected CRC-32 of a byte array using a 256-entry table filled once in the static
 * initializer, before any call can read it. main times the CRC against a plain byte sum over a
 * large array.
 */
package cti.turboview.util;

public final class CRC {
 
	static int[] table = new int[256];
	
	static {
		// Reflected CRC-32 polynomial; each entry is the result of 8 shift-and-xor steps on its
		// index.
		int poly    = 0xEDB88320;
		for (int i = 0; i < table.length; i++) { 
			 int temp = i;
		     for (int j = 8; j > 0; j--) {
		        if ((temp & 1) == 1) 
		            temp = (temp >>> 1) ^ poly;
		         else
		             temp >>>= 1;
		     }
		     table[i] = temp;
		}
	}
	
	public static int ComputeCRC(byte[] bytes) {
	   // Starting from all ones and inverting at the end gives the standard CRC-32, e.g.
	   // 0xCBF43926 for ASCII "123456789"; the final & 0xFF drops the sign bits of a negative
	   // byte.
	   int crc = 0xFFFFFFFF;
	   for(int i = 0; i < bytes.length; ++i) {
	      int index = ((crc & 0xFF) ^ bytes[i]) & 0xFF;
	      crc = (crc >>> 8) ^ table[index];
	   }
	   return ~crc;
	}
	
	
	public static void main(String[] args) {
		byte[][] ary = new byte[1][150*1024*1024];
		System.out.printf("Testing over %3.3fMB\n", (double) ary[0].length / (1024*1024));
		for (int x = 0; x < 100; x++) {
			long start = System.currentTimeMillis();
			long crcTime, checksumTime;
			for (int i = 0; i < ary.length; i++) {
				for (int j = 0; j < ary[i].length; j++) {
					ary[i][j] = (byte) (ary[i].length * i + j);
				}
				ComputeCRC(ary[i]);
			}
			crcTime = System.currentTimeMillis() - start;
			String s = "CRC32 = " + crcTime + "ms, ";
			
			start = System.currentTimeMillis();
			
			for (int i = 0; i < ary.length; i++) {
				for (int j = 0; j < ary[i].length; j++) {
					ary[i][j] = (byte) (ary[i].length * i + j);
				}
				int result = 0;
				for (int j = 0; j < ary[i].length; j++) {
					result += ary[i][j];
				}				
			}
			checksumTime = System.currentTimeMillis() - start;
			
			System.out.printf("Checksum took %2.3f%% less time than CRC.\n", ((double) checksumTime / crcTime) * 100);
		}
	}
}
