/*
 * Decides whether a USB device belongs to the set this class lists, given its vendor and product
 * ids, by a linear scan over a static table built when the class first loads. Nothing writes to
 * the table after that, so repeated calls with the same pair give the same answer. Supporting
 * another device means adding one pair anywhere in the table.
 */
package com.felhr.deviceids;

/**
 * Holds the vendor id / product id pairs recognized by this class.
 */

public class CP210xIds
{
    /**
     * Pairs are matched exactly and in any order, so a new pair can go anywhere and a duplicate
     * changes nothing. The list is not sorted, and one vendor's block is broken by the (9221,3)
     * entry, which the linear scan handles the same.
     */
    private final static a_2[] cp210xDevices =
            {
                    new a_2(1115,83),
                    new a_2(1137,1642),
                    new a_2(1161,57344),
                    new a_2(1161,57347),
                    new a_2(1861,4096),
                    new a_2(2118,4352),
                    new a_2(2278,21761),
                    new a_2(2301,10),
                    new a_2(3053,4352),
                    new a_2(3053,4353),
                    new a_2(4047,4099),
                    new a_2(4047,4100),
                    new a_2(4047,4102),
                    new a_2(4062,51717),
                    new a_2(4262,43558),
                    new a_2(4267,4293),
                    new a_2(4277,44144),
                    new a_2(4292,3985),
                    new a_2(4292,4353),
                    new a_2(4292,5633),
                    new a_2(4292,32778),
                    new a_2(4292,32827),
                    new a_2(4292,32836),
                    new a_2(4292,32846),
                    new a_2(4292,32851),
                    new a_2(4292,32852),
                    new a_2(4292,32870),
                    new a_2(4292,32879),
                    new a_2(4292,32890),
                    new a_2(4292,32964),
                    new a_2(4292,32970),
                    new a_2(4292,32989),
                    new a_2(4292,33014),
                    new a_2(4292,33045),
                    new a_2(4292,33085),
                    new a_2(4292,33087),
                    new a_2(4292,33098),
                    new a_2(4292,33099),
                    new a_2(9221,3),
                    new a_2(4292,33110),
                    new a_2(4292,33118),
                    new a_2(4292,33119),
                    new a_2(4292,33163),
                    new a_2(4292,33183),
                    new a_2(4292,33190),
                    new a_2(4292,33193),
                    new a_2(4292,33196),
                    new a_2(4292,33197),
                    new a_2(4292,33224),
                    new a_2(4292,33250),
                    new a_2(4292,33255),
                    new a_2(4292,33256),
                    new a_2(4292,33266),
                    new a_2(4292,33304),
                    new a_2(4292,33323),
                    new a_2(4292,33387),
                    new a_2(4292,33409),
                    new a_2(4292,33427),
                    new a_2(4292,33529),
                    new a_2(4292,33601),
                    new a_2(4292,33666),
                    new a_2(4292,33704),
                    new a_2(4292,33752),
                    new a_2(4292,33809),
                    new a_2(4292,33816),
                    new a_2(4292,33902),
                    new a_2(4292,33911),
                    new a_2(4292,34282),
                    new a_2(4292,34283),
                    new a_2(4292,34296),
                    new a_2(4292,34404),
                    new a_2(4292,34405),
                    new a_2(4292,34980),
                    new a_2(4292,34981),
                    new a_2(4292,60000),
                    new a_2(4292,60001),
                    new a_2(4292,60016),
                    new a_2(4292,60032),
                    new a_2(4292,60017),
                    new a_2(4292,61441),
                    new a_2(4292,61442),
                    new a_2(4292,61443),
                    new a_2(4292,61444),
                    new a_2(4293,60001),
                    new a_2(4302,60010),
                    new a_2(5037,39321),
                    new a_2(5461,4),
                    new a_2(5738,513),
                    new a_2(5738,769),
                    new a_2(5738,771),
                    new a_2(5738,772),
                    new a_2(5738,773),
                    new a_2(5738,1025),
                    new a_2(5738,257),
                    new a_2(5846,1),
                    new a_2(5852,16),
                    new a_2(5852,17),
                    new a_2(5852,18),
                    new a_2(5852,21),
                    new a_2(6056,1),
                    new a_2(6056,5),
                    new a_2(6132,43690),
                    new a_2(6211,512),
                    new a_2(6383,57359),
                    new a_2(6875,1),
                    new a_2(7139,1958),
                    new a_2(7721,258),
                    new a_2(7721,1281),
                    new a_2(8121,256),
                    new a_2(8121,512),
                    new a_2(8121,513),
                    new a_2(8121,514),
                    new a_2(8121,515),
                    new a_2(8121,768),
                    new a_2(8121,769),
                    new a_2(8121,770),
                    new a_2(8121,771),
                    new a_2(8121,1024),
                    new a_2(8121,1025),
                    new a_2(8121,1026),
                    new a_2(8121,1027),
                    new a_2(8121,1028),
                    new a_2(8121,1536),
                    new a_2(8121,1537),
                    new a_2(8121,1538),
                    new a_2(8121,1792),
                    new a_2(8121,1793),
                    new a_2(12693,61840),
                    new a_2(12693,62080),
                    new a_2(12693,62081),
                    new a_2(16700,38144),
            };

    /**
     * Scans until the first match, about 130 comparisons at worst. Zero or negative ids never
     * match, since every stored id is positive. A listed vendor id with an unlisted product id
     * returns false.
     */
    public static boolean isDeviceSupported(int vendorId,int productId)
    {
        // Same as i < cp210xDevices.length; an empty table would return false at once.
        for(int i = 0;i <= cp210xDevices.length - 1;i++)
        {
            // Both halves must match in the same entry. With vendor 1115 and product 3, the scan
            // reaches (1115,83) and fails on the product, then reaches (9221,3) and fails on the
            // vendor, so the result is false.
            if(cp210xDevices[i].vendorId == vendorId && cp210xDevices[i].productId == productId)
                return true;
        }
        // Reached only after every entry has been compared. That includes a vendorId such as 4292,
        // which matches dozens of entries, when none of them carries the given productId.
        return false;
    }


    /**
     * Private holder of one pair. Its fields are public only so the enclosing scan can read them
     * without getters, and no code outside this class can name the type.
     */
    private static class a_2
    {
        /**
         * Stores the ids as given, with no range check. The table passes values from 1 up to
         * 61444.
         */
        public a_2(int vendorId,int productId)
        {
            this.vendorId = vendorId;
            this.productId = productId;
        }

        /**
         * Held as int because ids in the table reach 61444, above the short maximum of 32767.
         */
        public int vendorId;
        /**
         * Compared with == against the int passed to isDeviceSupported. A caller holding an id in
         * a signed short must widen it without sign extension: 61444 stored in a short reads as
         * -4092 and would not match.
         */
        public int productId;
    }



}
