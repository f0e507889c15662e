/*
 * Holds a nested class whose hashCode always returns a fixed constant.
 */
package com.garrobex.concierge;

public class HashSeed
{
    public static class SeedHash
    {
        @Override
        public int hashCode()
        {
            return 15686;
        }
    }
}
