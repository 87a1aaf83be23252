package com.b.a.a.a;

/**
 * Stand-in for the billing library's purchase details; the stand-in never reports a purchase.
 */
public class h {
}
