/*
 * Answers whether a USB vendor id and product id pair appears in a fixed table of four pairs, by a
 * linear scan. The table is built once when the class loads and is never written afterwards, so
 * the same pair always gets the same answer.
 */
package com.felhr.deviceids;

/**
 * Holds the vendor id / product id pairs recognized by this class.
 */

public class CH34xIds
{
    /**
     * Order does not matter; each pair is checked in full.
     */
    private final static a_3[] ch34xDevices =
            {
                    new a_3(17224,21795),
                    new a_3(6790,29987),
                    new a_3(6790,21795),
                    new a_3(6790,1093),
            };

    /**
     * True only when both ids match one entry; a listed vendor id with another product id returns
     * false.
     */
    public static boolean isDeviceSupported(int vendorId,int productId)
    {
        for(int i = 0;i <= ch34xDevices.length - 1;i++)
        {
            if(ch34xDevices[i].vendorId == vendorId && ch34xDevices[i].productId == productId)
                return true;
        }
        return false;
    }


    /**
     * Plain holder for one pair. Its fields are public so the scan reads them directly, and being
     * private, no code outside this class can name it.
     */
    private static class a_3
    {
        public a_3(int vendorId,int productId)
        {
            this.vendorId = vendorId;
            this.productId = productId;
        }

        public int vendorId;
        public int productId;
    }



}
