package com.felhr.a;

/**
 * Holds the vendor id / product id pairs recognized by this class.
 */

public class a_2
{
    /**
     * Order does not matter; each pair is checked in full.
     */
    private final static a_3[] a =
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
    public static boolean a(int vendorId,int productId)
    {
        for(int i = 0;i <= a.length - 1;i++)
        {
            if(a[i].a == vendorId && a[i].b == productId)
                return true;
        }
        return false;
    }


    private static class a_3
    {
        public a_3(int a,int b)
        {
            this.a = a;
            this.b = b;
        }

        public int a;
        public int b;
    }



}
