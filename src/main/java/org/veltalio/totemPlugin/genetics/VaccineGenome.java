/*
 * Static helpers that compare two genome arrays element by element and summarise one as a short
 * XXXX-XXXX hexadecimal tag.
 */
package org.veltalio.totemPlugin.genetics;

public final class VaccineGenome {

    public static boolean isMatching(int[] genomeA, int[] genomeB) {
        if (genomeA == null || genomeB == null) return false;
        if (genomeA.length != genomeB.length) return false;

        for (int i = 0; i < genomeA.length; i++) {
            if (genomeA[i] != genomeB[i]) return false;
        }
        return true;
    }

    /**
     * Base-31 rolling hash kept to 32 bits and printed as 8 uppercase hex digits. For example, {1,
     * 2} gives 33, shown as 0000-0021, and an empty array gives 0000-0000, the same as null.
     */
    public static String getGenomeChecksum(int[] genome) {
        if (genome == null) return "0000-0000";

        long checksum = 0;
        for (int i = 0; i < genome.length; i++) {
            checksum = (checksum * 31 + genome[i]) & 0xFFFFFFFFL;
        }

        String hex = Long.toHexString(checksum).toUpperCase();
        while (hex.length() < 8) hex = "0" + hex;

        return hex.substring(0, 4) + "-" + hex.substring(4, 8);
    }
}
